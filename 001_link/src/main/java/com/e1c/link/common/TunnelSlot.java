/*
 * Binds one accepted external connection to a numbered slot on a tunnel session and moves data
 * both ways. The constructor runs init, which finds the connection's service in the session's port
 * maps and registers the slot. If no positive service is found, init closes the connection
 * instead. Outgoing bytes go out as SLOT_DATA messages carrying the slot id and service, and
 * incoming bytes are written to the external session. A volatile closed flag stops both
 * directions.
 */
package com.e1c.link.common;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelSlot implements Slot {
	private static final Logger LOG = LoggerFactory
            .getLogger(TunnelSlot.class);      
	private IoSession externalIoSession;
	private TunnelSession tunnelSession;
	private long id;
	private int serverPort;
	private int service;
    private volatile boolean isClosed=false;

	public TunnelSlot(IoSession ioSession, TunnelSession tunnelSession) throws Exception {
		this.externalIoSession = ioSession;
		this.tunnelSession = tunnelSession;
		init();
	}
	
	/**
	 * A positive id given here survives registration; otherwise registerSlot assigns one.
	 */
	public TunnelSlot(IoSession ioSession, TunnelSession tunnelSession, long id) throws Exception {
		this.externalIoSession = ioSession;
		this.tunnelSession = tunnelSession;
		this.id=id;
		init();
	}
	
	@Override
	public void setSlotId(long slotId){
		// The id is assigned only while it is 0 or below, so a registered id cannot be
		// overwritten.
		if(this.getId()<=0){
			this.id=slotId;
		}
	}

	@Override
	public long getId(){
		return id;
	}

	@Override
	public IoSession getExternalIoSession(){
		return externalIoSession;
	}

	@Override
	public Session getTunnelSession(){
		return tunnelSession;
	}

	@Override
	public void close(){
		// The flag is set first, so concurrent writes stop before the session reference is
		// cleared. A slot is unregistered once: a closed tunnel session has no slots left.
		boolean wasClosed = isClosed;
		isClosed=true;
		LOG.trace("close slot {}", this.getId());
		externalIoSession = null;
		if(tunnelSession != null && !wasClosed) {
			tunnelSession.unregisterSlot(this);
		}
	}

	@Override
	public boolean isRegistered(){
		if(!isClosed){
			return (tunnelSession.hasSlot(this.getId())); 
		}else{
			return false;
		}
	}
	
	@Override
	public void demultiplexFromChannel(IoBuffer ioBuffer){
		if(!isClosed){
			externalIoSession.write(ioBuffer);
		}
	}
	
	@Override
	public void multiplexToChannel(IoBuffer msgBuffer){
			if(!isClosed){
			int bodyLength = msgBuffer.limit();
			// Setting position to limit and then flipping makes the body span the whole buffer
			// from 0, whatever its position was. For example, a 100-byte buffer at position 40
			// becomes position 0, limit 100.
			msgBuffer.position(bodyLength);
			IoBuffer bodyBuf = msgBuffer.flip();
			
			TunnelProtocol.HeaderType type = TunnelProtocol.HeaderType.SLOT_DATA;
			IoBuffer infoBuff = IoBuffer.allocate(type.getInfoSize());
			infoBuff.putLong(this.getId());
			infoBuff.putInt(this.service);
			infoBuff.flip();
			
			TunnelProtocol.Header header = new TunnelProtocol.Header(type, infoBuff);
			TunnelProtocol.Message msg = new TunnelProtocol.Message(header, bodyBuf);
			// Blocks the caller until the tunnel write completes.
			tunnelSession.getIoTunnelSession().write(msg).awaitUninterruptibly();
		}

	}
	
	protected void init() throws Exception{
		InetSocketAddress lanSocket = (InetSocketAddress) externalIoSession.getServiceAddress();
		serverPort = lanSocket.getPort();
		// The lookup tries the full bound address first, then falls back to the port-only map, for
		// example port 8080, when the address is absent.
		Integer regService = tunnelSession.getLocalAddressToServicePortMap().get(lanSocket);
		if(regService==null){
			LOG.trace("No socket is mapped for port {} - calling deprecated method getLocalToServicePortMap()", serverPort);
			regService = tunnelSession.getLocalToServicePortMap().get(serverPort);
		}
		if (regService != null && regService>0) {
			service = regService;
			this.setSlotId(tunnelSession.registerSlot(this));
		} else {
			// With an unmapped or non-positive service the slot is not registered, its id stays as
			// it was, and the external session closes at once.
			LOG.trace("No service is registered for port {}", serverPort);
			externalIoSession.close(true);
		}
		
		

	}
	
	public int getServerPort(){
		return serverPort;
	}
}
