package com.e1c.link.common.codec;

import com.e1c.link.common.TunnelProtocol.Header;
import com.e1c.link.common.TunnelProtocol.HeaderType;
import com.e1c.link.common.TunnelProtocol.Message;

import org.apache.mina.core.buffer.BufferDataException;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes length-prefixed tunnel frames into Message objects, accumulating input until a full
 * frame is present.
 */
public class TunnelProtocolDecoder extends CumulativeProtocolDecoder {

	/**
	 * Maximum buffer limit
	 * 200KB
	 */
	public static final int MAX_BUFFER_SIZE = 1024 * 200;
		
	@Override
    protected boolean doDecode(final IoSession session, final IoBuffer in, final ProtocolDecoderOutput out) throws Exception {
      
		try {
			final Message msg = readMessage(in);

			if (msg == null) {
	            return false;
	        }
			
			out.write(msg);
	        return true;
		} catch(BufferDataException bde) {
			// data that can't be framed is passed on whole as an UNKNOWN message
			final Header header = new Header(HeaderType.UNKNOWN, null);
			// The rest of the buffer becomes the body, so any later frames go into this one message.
			IoBuffer body = in.getSlice(in.remaining());
			final Message unknownMessage = new Message(header, body);			
			out.write(unknownMessage);
			return true;
		}
		
    }

	protected Message readMessage(final IoBuffer in){
		// A frame is a 4-byte length prefix followed by that many bytes; prefixes above
		// MAX_BUFFER_SIZE throw BufferDataException instead of waiting.
		if(!in.prefixedDataAvailable(4, MAX_BUFFER_SIZE)) {
			return null;
		}
		final int start = in.position();
		//reading size of whole structure
		final int datasize = in.getInt();
		if(datasize < 1) {
			in.position(start);
			throw new BufferDataException("dataLength: " + datasize);
		}
			
		//getting head or reading
		final byte headerByteId = in.get();
		final HeaderType type = HeaderType.fromByteId(headerByteId);
			
		// An unrecognised type byte yields an UNKNOWN message of the rest of its frame, so the next
		// frame is read from its start.
		if(type == null) {
			return new Message(new Header(HeaderType.UNKNOWN, null), in.getSlice(datasize - 1));
		}
			
		final int infoSize = type.getInfoSize();
		// The length counts the type byte, so it must cover that byte plus the fixed info block.
		if(infoSize < 0 || datasize - 1 < infoSize) {
			in.position(start);
			throw new BufferDataException("dataLength: " + datasize);
		}
		IoBuffer metaInfo = in.getSlice(infoSize);
		final Header header = new Header(type, metaInfo);
		switch(type) {
			case SLOT_DATA:{
				// Body length is the frame length minus the type byte and info block, e.g. 10 - 4
				// - 1 = 5 bytes.
				final int bodySize = datasize - type.getInfoSize() - 1;
				final IoBuffer body = in.getSlice(bodySize);
				return new Message(header, body);
			}	
			default: {
				final int bodySize = datasize - type.getInfoSize() - 1;
				IoBuffer body = in.remaining() > 0 ? in.getSlice(bodySize) : null;
				return new Message(header, body);
			}
		}

	}
	
	
}
