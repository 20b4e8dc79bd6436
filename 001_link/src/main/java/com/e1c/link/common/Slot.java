package com.e1c.link.common;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

/**
 * Slot contains pair of endpoints.
 * One of the enpoints is on the other side of TUNNEL.
 * Also, Slot provides the information about peer on the other side.
 *
 */
public interface Slot {
	
	/**
	 * An id of zero or below means no id has been assigned yet.
	 */
	public long getId();
	
	public void setSlotId(long slotId);

	/**
	 * Provide the endpoint
	 * @return enpoint
	 * 
	 */
	public IoSession getExternalIoSession();
	
	/**
	 * Provide the information about peer on the other side
	 * @return session enpoint
	 * 
	 */
	public Session getTunnelSession();

	/**
	 * Demultiplexes and sends data to external APP
	 * @param ioBuffer
	 */
	public void demultiplexFromChannel(IoBuffer ioBuffer);
	
	/**
	 * Multiplexes and sends data to other side of the tunnel 
	 * @param msgBuffer
	 */
	public void multiplexToChannel(IoBuffer msgBuffer);
	
	/**
	 * Closes the slot and release all related resources.
	 */
	public void close();
	
	/**
	 * False once the slot is closed or has been removed from its session.
	 */
	public boolean isRegistered();
}
