/*
 * Tests the tunnel codec by encoding messages, feeding the frames back through the decoder and
 * comparing the results. From the assertions, a frame is a 4-byte length, then a type byte, the
 * type's info bytes and the body; the length counts everything after itself. A SLOT_DATA frame
 * with 12 info bytes and a 5-byte body is 4 + 1 + 12 + 5 = 22 bytes, with 18 in its length field.
 * Other tests cover frames split over reads, unknown type bytes and over-limit lengths.
 */
package com.e1c.link.common.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e1c.link.common.TunnelProtocol.Header;
import com.e1c.link.common.TunnelProtocol.HeaderType;
import com.e1c.link.common.TunnelProtocol.Message;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.junit.Before;
import org.junit.Test;

public class TunnelProtocolCodecFactoryTest {

	private final TunnelProtocolCodecFactory factory = new TunnelProtocolCodecFactory();
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh session. Within one
	 * test, all helper calls share it, and so does any partial frame the decoder keeps.
	 */
	private final ProtocolCodecSession session = new ProtocolCodecSession();

	@Before
	public void fragmentingTransport() {
		// a stream transport, so that the decoder keeps a partial frame for the next read
		session.setTransportMetadata(new DefaultTransportMetadata("test", "stream", false, true,
				InetSocketAddress.class, IoSessionConfig.class, Object.class));
	}

	private IoBuffer encode(Message msg) throws Exception {
		ProtocolEncoder encoder = factory.getEncoder(session);
		encoder.encode(session, msg, session.getEncoderOutput());
		// poll takes only the first queued output, so this helper assumes one frame for each
		// encoded message.
		return (IoBuffer) session.getEncoderOutputQueue().poll();
	}

	private Message decode(IoBuffer in) throws Exception {
		ProtocolDecoder decoder = factory.getDecoder(session);
		decoder.decode(session, in, session.getDecoderOutput());
		// Returns only the first decoded message; next() drains any further ones the same input
		// produced.
		return (Message) session.getDecoderOutputQueue().poll();
	}

	/**
	 * Info is a buffer of exactly the type's info size. flip leaves the limit at 0, and setting
	 * the limit to infoSize then exposes that many bytes.
	 */
	private static Message message(HeaderType type, byte[] body) {
		IoBuffer info = IoBuffer.allocate(type.getInfoSize());
		info.flip().limit(type.getInfoSize());
		return new Message(new Header(type, info), IoBuffer.wrap(body));
	}

	@Test
	public void everyHeaderTypeRoundTrips() throws Exception {
		for (HeaderType type : HeaderType.values()) {
			// Skips UNKNOWN and any constant whose byte id does not map back to itself, since
			// decoding could never return that constant.
			if (type == HeaderType.UNKNOWN || HeaderType.fromByteId(type.toByteId()) != type) {
				continue;
			}
			Message decoded = decode(encode(message(type, new byte[] { 1, 2, 3 })));
			assertEquals(type, decoded.getHeader().getHeaderType());
			assertEquals(type.getInfoSize(), decoded.getHeader().getInfo().remaining());
			assertEquals(IoBuffer.wrap(new byte[] { 1, 2, 3 }), decoded.getBody());
		}
	}

	@Test
	public void slotDataCarriesSlotIdAndService() throws Exception {
		IoBuffer info = IoBuffer.allocate(12).putLong(7L).putInt(443).flip();
		Message msg = new Message(new Header(HeaderType.SLOT_DATA, info), IoBuffer.wrap("GET /".getBytes()));
		IoBuffer frame = encode(msg);
		// 4 length bytes + 1 type byte + 8 for the long slot id and 4 for the int service + 5 body
		// bytes.
		assertEquals(4 + 1 + 12 + 5, frame.remaining());
		// The length field at offset 0 excludes its own 4 bytes.
		assertEquals(1 + 12 + 5, frame.getInt(0));

		Message decoded = decode(frame);
		assertEquals(HeaderType.SLOT_DATA, decoded.getHeader().getHeaderType());
		assertEquals(7L, decoded.getHeader().getInfo().getLong());
		assertEquals(443, decoded.getHeader().getInfo().getInt());
		assertEquals(IoBuffer.wrap("GET /".getBytes()), decoded.getBody());
	}

	@Test
	public void frameSplitAcrossTwoReadsIsDecodedOnce() throws Exception {
		IoBuffer frame = encode(message(HeaderType.PING, new byte[0]));
		byte[] bytes = new byte[frame.remaining()];
		frame.get(bytes);

		// Three bytes do not even complete the length prefix, so nothing is emitted until the rest
		// arrives.
		assertEquals(null, decode(IoBuffer.wrap(java.util.Arrays.copyOfRange(bytes, 0, 3))));
		Message decoded = decode(IoBuffer.wrap(java.util.Arrays.copyOfRange(bytes, 3, bytes.length)));
		assertEquals(HeaderType.PING, decoded.getHeader().getHeaderType());
	}

	@Test
	public void lengthOverLimitIsNotFramed() throws Exception {
		// Nine bytes: a length of MAX_BUFFER_SIZE + 1, the type byte 41 and an int. The length is
		// not awaited as a frame; one UNKNOWN message comes out at once.
		IoBuffer in = IoBuffer.allocate(9).putInt(TunnelProtocolDecoder.MAX_BUFFER_SIZE + 1).put((byte) 41)
				.putInt(0).flip();
		Message decoded = decode(in);
		assertEquals(HeaderType.UNKNOWN, decoded.getHeader().getHeaderType());
		// The only message has already been polled, so an empty queue shows the decoder emitted
		// exactly one.
		assertTrue(session.getDecoderOutputQueue().isEmpty());
	}

	private Message next() {
		return (Message) session.getDecoderOutputQueue().poll();
	}

	@Test
	public void framesOfUnknownTypeKeepTheStreamFramed() throws Exception {
		IoBuffer ping = encode(message(HeaderType.PING, new byte[0]));
		// type 7 has no constant, type 0x90 is read unsigned
		IoBuffer in = IoBuffer.allocate(64).putInt(5).put((byte) 7).putInt(1).putInt(6).put((byte) 0x90).putInt(2)
				.put((byte) 9).put(ping).flip();
		// The first frame has length 5 (type plus a 4-byte int) and the second length 6 (type, an
		// int and one byte). Each yields UNKNOWN, and the length still delimits it so the PING
		// after them decodes.
		assertEquals(HeaderType.UNKNOWN, decode(in).getHeader().getHeaderType());
		assertEquals(HeaderType.UNKNOWN, next().getHeader().getHeaderType());
		assertEquals(HeaderType.PING, next().getHeader().getHeaderType());
	}

	@Test
	public void anOverlongFrameAfterAGoodOneIsPassedOnWhole() throws Exception {
		IoBuffer ping = encode(message(HeaderType.PING, new byte[0]));
		IoBuffer in = IoBuffer.allocate(64).put(ping).putInt(TunnelProtocolDecoder.MAX_BUFFER_SIZE + 1).put((byte) 41)
				.flip();
		assertEquals(HeaderType.PING, decode(in).getHeader().getHeaderType());
		Message unknown = next();
		assertEquals(HeaderType.UNKNOWN, unknown.getHeader().getHeaderType());
		// 5 is the 4 length bytes plus the type byte left after the PING, carried as the body
		// without being framed.
		assertEquals(5, unknown.getBody().remaining());
	}
}
