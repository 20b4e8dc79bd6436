/*
 * Tracks the slots multiplexed over one tunnel IoSession and the port bookkeeping that ties tunnel
 * services to local sockets. TunnelSlot instances register themselves here, taking an id from an
 * increasing counter when they have none, and unregister on close. Callers fill the port maps
 * through the live maps the getters return, and TunnelSlot.init reads them to find a slot's
 * service. Local connectors are keyed by local port via the service-to-local map, so that entry
 * must exist before a connector is added or fetched. close tears down slots and acceptors and
 * nulls the state.
 */
package com.e1c.link.common;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelSession implements Session {
	private static final Logger LOG = LoggerFactory
            .getLogger(TunnelSession.class);
	 

	/**
	 * A concurrent map lets slots be added and removed from different threads; its monitor also
	 * guards lastSlotId.
	 */
	protected Map<Long,TunnelSlot> slots = new ConcurrentHashMap<Long,TunnelSlot>();
	private long lastSlotId = 0; 
	/**
	 * High-water mark for isLastRegisteredSlot, kept apart from the counter that hands out local
	 * ids.
	 */
	private long lastRegisteredSlotId = 0;
	protected IoSession ioTunnelSession;

	/**
	 * These port maps are plain HashMaps that their getters return live; callers change them
	 * directly.
	 */
	protected Map<Integer,Integer> serviceToLocalPortMap = new HashMap<Integer,Integer>();
	protected Map<Integer,Integer> localToServicePortMap = new HashMap<Integer,Integer>();
	protected Map<Integer,InetSocketAddress> serviceToLocalAddressPortMap = new HashMap<Integer,InetSocketAddress>();
	protected Map<InetSocketAddress, Integer> localAddressToServicePortMap = new HashMap<InetSocketAddress,Integer>();
	protected Map<Integer, SocketAcceptor> acceptors = new HashMap<Integer,SocketAcceptor>();
	
	protected Map<Integer, IoConnector> localConnectors = new HashMap<Integer,IoConnector>();

	/**
	 * @return accepted local port to service id
	 */
	public Map<Integer, Integer> getLocalToServicePortMap() {
		return localToServicePortMap;
	}
	
	/**
	 * @return local socket to service id (accepted)
	 */
	public Map<InetSocketAddress, Integer> getLocalAddressToServicePortMap() {
		return localAddressToServicePortMap;
	}
	
	public TunnelSession(IoSession ioTunnelSession){
		this.ioTunnelSession=ioTunnelSession;
	}
	
	@Override
	public <T> T getAttribute(AttributeKey<T> key) {
		// TODO Auto-generated method stub
		return null;
	}

	@Override
	public <T, E extends T> T setAttribute(AttributeKey<T> key, E value) {
		// TODO Auto-generated method stub
		return null;
	}

	@Override
	public String getUsername() {
		// TODO Auto-generated method stub
		return null;
	}

	@Override
	public int getIntProperty(String key, int defaultValue) {
		// TODO Auto-generated method stub
		return 0;
	}

	/**
	 * A slot with a positive id keeps it, while id 0 or below gets the next counter value. A slot
	 * already stored under the same id is replaced.
	 */
	public long registerSlot(TunnelSlot slot) throws Exception{
			long slotId = slot.getId();
			if(slotId<=0){
				slotId = getNextSlotId();
				slot.setSlotId(slotId);
			}
			slots.put(slotId, slot);
			return slotId;
	}
	
	public void unregisterSlot(Slot slot){
			slots.remove(slot.getId());
	}

	/*
	 * @see com.e1c.link.common.Session#hasSlot(long)
	 */
	@Override
	public boolean hasSlot(long slotId){
			return slots.containsKey(slotId);
	}
	
	public IoSession getIoTunnelSession(){
		return ioTunnelSession;
	}
	
	/**
	 * Two lookups: service port to local port, then local port to connector. Returns null when the
	 * port is mapped but no connector was added.
	 */
	public synchronized IoConnector getLocalConnector(int serviceTcpPort){
		
		if(serviceTcpPort<=0){
			throw new IllegalArgumentException("serviceTcpPort MUST be greater than zero");
		}

		Integer localPort = this.getServiceToLocalPortMap().get(serviceTcpPort);
		if(localPort==null){
			throw new IllegalStateException("TCP-service "+serviceTcpPort+" is not bound to any local tcp-port");
		}
		return localConnectors.get(localPort);
	}

	public synchronized void addLocalConnector(IoConnector connector, int serviceTcpPort){
		
		if(serviceTcpPort<=0){
			throw new IllegalArgumentException("serviceTcpPort MUST be greater than zero");
		}
		
		if(connector==null){
			throw new IllegalArgumentException("connector is NULL");
		}

		Integer localPort = this.getServiceToLocalPortMap().get(serviceTcpPort);
		if(localPort==null){
			throw new IllegalStateException("TCP-service "+serviceTcpPort+" is not bound to any local tcp-port");
		}
		
		// The warning reports the new connector's activation time; the old connector is disposed
		// before put replaces it.
		if(localConnectors.containsKey(localPort)){
			LOG.warn("The previous connector has been active for {} seconds and will be disposed. The new connector is going to establish TCP-connection to localhost:{}", connector.getActivationTime()/1000, localPort);
			localConnectors.get(localPort).dispose();
		}
		
		localConnectors.put(localPort, connector);
	}

	public TunnelSlot getTunnelSlot(long slotId){
			return slots.get(slotId);
	}
	
	protected long getNextSlotId() {
		long nextId;
		synchronized(slots){
			nextId = ++lastSlotId;
		}
		return nextId;
	}

	/**
	 * 
	 * @param slotId 
	 * @return true if slotId is greater than the last registered one
	 */
	public synchronized boolean isLastRegisteredSlot(long slotId) {
		// Tracks the largest id seen: with the mark at 5, id 7 returns true and raises the mark to
		// 7, then id 6 returns false.
		if(slotId>lastRegisteredSlotId){
			lastRegisteredSlotId=slotId;
			return true;
		}
		return false;
	}
	


	public int getSlotsSize(){
		return slots.size();
	}
	
	/**
	 * The first acceptor for a service wins; a later one for the same service is only logged and
	 * is not stored.
	 */
	public void addSocketAcceptor(Integer service, SocketAcceptor acceptor) {
		if(!acceptors.containsKey(service)){
			acceptors.put(service, acceptor);
		}else{
			LOG.warn("TunnelSession already has registered serive {}", service);
		}
	}
	
	public void removeSocketAcceptor(Integer service){
		
		// Unbinds and disposes the removed acceptor; an unknown service does nothing.
		SocketAcceptor acceptor = acceptors.remove(service);
		if(acceptor!=null){
			acceptor.unbind();
			acceptor.dispose();
		}
	}
	
	public Map<Integer, SocketAcceptor> getSocketAcceptors() {
		return acceptors;
	}
	
	public SocketAcceptor getSocketAcceptor(Integer service) {
		return acceptors.get(service);
	}


	/**
	 * @return accepted service to local port id
	 */
	public Map<Integer, Integer> getServiceToLocalPortMap() {
		return serviceToLocalPortMap;
	}

	/**
	 * @return service to local port id (accepted)
	 */
	public Map<Integer, InetSocketAddress> getServiceToLocalAddressPortMap() {
		return serviceToLocalAddressPortMap;
	}


	@Override
	public void close(){
		LOG.trace("Closing tunnel session");
		// slot.close() unregisters the slot, so iterate over a copy
		for(Slot slot : new ArrayList<TunnelSlot>(slots.values())){
			// Each external session is closed immediately, dropping queued writes, before its slot
			// is unregistered.
			slot.getExternalIoSession().close(true);
			slot.close();
		}
		// Fields are nulled after teardown, so any later call that touches the slots or the port
		// maps throws NullPointerException.
		slots=null;
		ioTunnelSession=null;
		
		serviceToLocalPortMap.clear();
		localToServicePortMap.clear();
		serviceToLocalPortMap=null;
		localToServicePortMap=null;
		
		serviceToLocalAddressPortMap.clear();
		serviceToLocalAddressPortMap=null;
		
		localAddressToServicePortMap.clear();
		localAddressToServicePortMap=null;
		
		for(SocketAcceptor sa : acceptors.values()){
			if(sa!=null){
				sa.unbind();
				sa.dispose();
			}
		}
		acceptors=null;
	}
	

	

}
