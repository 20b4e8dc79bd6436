/*
 * Turns tunnel messages into byte buffers for a MINA session. An UNKNOWN message is written as its
 * body bytes alone. Every other type is framed as an int data size, the type's id byte, the header
 * info and then the body.
 */
package com.e1c.link.common.codec;

import com.e1c.link.common.TunnelProtocol.Header;
import com.e1c.link.common.TunnelProtocol.HeaderType;
import com.e1c.link.common.TunnelProtocol.Message;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class TunnelProtocolEncoder implements ProtocolEncoder{
	
	@Override
	public void encode(final IoSession session, final Object message, final ProtocolEncoderOutput out) throws Exception {
		// calculating capacity of future buffer
		final Message msg = (Message)message;
		final Header header = msg.getHeader();
		final HeaderType type = header.getHeaderType();
		
		IoBuffer buf;
		// The decoder passes data it cannot frame on as UNKNOWN bodies, so these bytes are written
		// back unchanged, with no framing.
		if(type == HeaderType.UNKNOWN) {
			//in case of unknown we don't care about other fields
			int capacity = msg.getBody().limit();
			buf = IoBuffer.allocate(capacity);
		}
		else{
			int capacity = type.getHeaderSize() + msg.getBody().limit();
			
			buf = IoBuffer.allocate(capacity);
			
			// This lets the buffer grow past the computed capacity if the written fields need more
			// room.
			buf.setAutoExpand(true);
		
			//writing data size
			buf.putInt(header.getDataSize());
			//writing head
			buf.put(type.toByteId());
			buf.put(header.getInfo());
		}

		buf.put(msg.getBody());
		// Flipping sets the limit to the bytes written and the position to zero, so the write
		// starts at the size field.
		buf.flip();
		
		out.write(buf);

	}

	@Override
	public void dispose(final IoSession session) throws Exception {

	}
}
