/*
 * Builds, sends and dispatches the agent's tunnel protocol messages over Apache MINA sessions, and
 * also loads SSL key managers from a key store. Incoming messages enter through processMessage:
 * control messages become NetworkEvents for the NetworkSettings handler's listener, and SLOT_DATA
 * goes to relay, which either feeds an existing TunnelSlot or opens a new local TCP connection for
 * that slot. State shared between calls is kept in session attributes (TunnelSession, Marshaller,
 * Unmarshaller, the per-slot connector) and in the handler's socket mapping. sendForwardingRequest
 * fills that mapping and the FORWARD_TCPIP_SUCCESS branch reads it, so a request has to be
 * registered before its response is handled.
 */
package com.e1c.link.agent.tunnel.impl;

import static com.e1c.link.common.TunnelProtocol.TEXT_DECODER;
import static com.e1c.link.common.TunnelProtocol.TEXT_ENCODER;

import com.e1c.link.agent.api.CommonPreferencesService;
import com.e1c.link.agent.api.tunnel.NetworkEvent;
import com.e1c.link.agent.api.tunnel.NetworkSettings;
import com.e1c.link.agent.api.tunnel.TunnelServiceEvent.Type;
import com.e1c.link.agent.common.CommonPreferences;
import com.e1c.link.agent.model.ForwardedService;
import com.e1c.link.agent.tunnel.impl.network.LocalNetworkHandler;
import com.e1c.link.common.TunnelProtocol.Header;
import com.e1c.link.common.TunnelProtocol.HeaderType;
import com.e1c.link.common.TunnelProtocol.Message;
import com.e1c.link.common.TunnelSession;
import com.e1c.link.common.TunnelSlot;
import com.e1c.link.messages.xml.PortForwardingRequest;
import com.e1c.link.messages.xml.PortForwardingResponse;
import com.e1c.link.messages.xml.PortMappingInfo;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state; sendEmptyMessage is the one instance method, so it is the only member
 * that needs an object to call.
 */
public class TunnelHelper {

    private static final Logger LOG = LoggerFactory.getLogger(TunnelHelper.class);
    /**
     * A single handler instance is shared by every connector that relay creates, so all local
     * sockets opened for slots report to the same handler object.
     */
    private static final LocalNetworkHandler localNetworkHandler = new LocalNetworkHandler();
    
    /**
     * A null store password becomes empty, and a null key password falls back to the store
     * password, so (null, null) opens the store and the key with empty passwords. Any exception
     * while opening, loading or initializing is caught, and the method then returns null instead
     * of an array.
     */
    public static KeyManager[] getSslKeyManagers(URL keyStoreUrl, String keyStoreType, String storePassword, String keyPassword) {
		KeyManager[] keyManagers = null;
		if (storePassword == null) {
			storePassword = "";
		}

		if (keyPassword == null) {
			keyPassword = storePassword;
		}
		try {
			// создаем хранилище ключей только для загрузки сертификата
			KeyStore pfx = KeyStore.getInstance(keyStoreType);
			pfx.load(keyStoreUrl.openStream(), storePassword.toCharArray());

			// создаем обработчик сертификата. 
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(pfx, keyPassword.toCharArray());
			keyManagers = kmf.getKeyManagers();
		} catch (Throwable t) {
		}
	    return keyManagers;
    }
   
    /**
     * Перенаправляет данные из соединения с сервером на соответствующие слоты и сокеты к 1С
     *
     * @param service номер сервиса, пришедший от сервера вместе со slot data
     */
    protected static void relay(final IoSession linkSession, final IoBuffer buf, final long slotId, final int service) throws Exception {

        // The link session must already carry its TunnelSession, because the slot table and the
        // service-to-address maps used below all live there.
        final TunnelSession theTunnelSession = (TunnelSession) linkSession.getAttribute(TunnelSession.class);
        if (theTunnelSession == null) {
            throw new IllegalStateException("TunnelSession is NULL");
        }

        if (service <= 0) {
            throw new IllegalArgumentException("Data slot service number is wrong: " + service);
        }

        // ищем слот в мапе
        final TunnelSlot slot = theTunnelSession.getTunnelSlot(slotId);
        LOG.trace("relay {}...{} - {} :: {}", service, slotId, slot, theTunnelSession.getServiceToLocalAddressPortMap());
        // Marks whether the buffer was handled here. An existing connected slot takes the data. An
        // existing but disconnected slot is closed and falls through to open a fresh connection
        // under the same id. An unknown slot that is not the last registered one is answered with
        // SLOT_CLOSE. Only an unknown, last-registered slot falls through to a new connection.
        boolean isDataSent = false;
        if (slot != null) {
            if (slot.getExternalIoSession().isConnected()) {
                slot.demultiplexFromChannel(buf);
                isDataSent = true;
            } else {
                // Closing with true drops the local session immediately; the data is not lost,
                // because isDataSent stays false and a new connection below receives it.
                slot.getExternalIoSession().close(true);
            }
        }
        else if (!theTunnelSession.isLastRegisteredSlot(slotId)) {
        	// слот не найден и не является последним зарегистрированным:
        	// отсылаем на сервер пакет закрытия слота
        	LOG.trace("Close slot {}", slotId);
			// The SLOT_CLOSE info holds just the slot id; flip sets the limit to the written bytes
			// before sending, and the incoming data buffer is discarded.
			HeaderType type = HeaderType.SLOT_CLOSE;
			IoBuffer infoBuff = IoBuffer.allocate(type.getInfoSize());
			infoBuff.putLong(slotId);
			infoBuff.flip();
			Header header = new Header(type, infoBuff);
			Message msg = new Message(header, null);
			theTunnelSession.getIoTunnelSession().write(msg);
			isDataSent = true;
        }

        // слота не существует или закрыт
        if (!isDataSent) {
            // The target is resolved first from the full address map and otherwise from the port
            // map on the loopback address; for example, service 5 with no address entry but port
            // 1541 in the port map connects to loopback:1541.
            InetSocketAddress socketAddr = theTunnelSession.getServiceToLocalAddressPortMap().get(service);
            if (socketAddr == null){
                Integer localServerPort = theTunnelSession.getServiceToLocalPortMap().get(service);
                if (localServerPort == null) {
                    // When neither map knows the service, the exception leaves relay;
                    // processMessage catches it and only logs it.
                    throw new IllegalStateException("Service port " + service + " is not registered to any port on localhost");
                }
                socketAddr = new InetSocketAddress(InetAddress.getLoopbackAddress(), localServerPort);
            }

            // Each new slot gets its own connector with one I/O processor; it is stored on the
            // session below so it can be reached later, and it is disposed if connecting fails.
            final NioSocketConnector connector = new NioSocketConnector(1);
            final InetSocketAddress socket = socketAddr;
            // MINA counts this idle time in seconds, so a local session with no reads for 90
            // seconds raises an idle event to localNetworkHandler.
            connector.getSessionConfig().setReaderIdleTime(90);

            connector.setHandler(localNetworkHandler);

            // Connecting is asynchronous: relay returns at once, and the first buffer is delivered
            // from the listener only after the connection attempt completes.
            ConnectFuture futureConnect = connector.connect(socket);
            futureConnect.addListener(new IoFutureListener<ConnectFuture>() {

                @Override
                public void operationComplete(ConnectFuture future) {
                    try {
                        // If the connection failed, getSession throws the failure, which sends
                        // control to the catch branch instead of creating a slot.
                        IoSession session = future.getSession();
                        TunnelSlot slot = new TunnelSlot(session, theTunnelSession, slotId);
                        // Both objects are stored as attributes keyed by class, so code that later
                        // holds the local session can find its slot and its connector.
                        session.setAttribute(TunnelSlot.class, slot);
                        session.setAttribute(IoConnector.class, connector);
                        // The buffer captured from the original call is written only after the
                        // slot has been created and attached, so the first data always goes
                        // through a registered slot.
                        slot.demultiplexFromChannel(buf);
                    } catch (Throwable e) {
                        if (LOG.isTraceEnabled()) {
                            LOG.error("Connection failed #{} to local server port {}: {}", slotId,
                                    socket.getPort(), e.getMessage());
                        }

                        // On any failure the server is told to close this slot id, and the
                        // connector is disposed so that its processor does not outlive the failed
                        // connection.
                        HeaderType type = HeaderType.SLOT_CLOSE;
                        IoBuffer infoBuff = IoBuffer.allocate(type.getInfoSize());
                        infoBuff.putLong(slotId);
                        infoBuff.flip();
                        Header header = new Header(type, infoBuff);
                        Message msg = new Message(header, null);
                        theTunnelSession.getIoTunnelSession().write(msg);
                        connector.dispose();
                        LOG.trace("Connection to TCP-port {} is disposed", socket.getPort());
                    }
                }
            });


        }
    }

    /**
     * Распределяет сообщения от сервера, из канала
     *
     * @param message - входящее сообщение
     */
    public static void processMessage(IoSession session, Object message) throws Exception {
        // Dispatches on the header type. The message must be a Message and the session's handler
        // must be a NetworkSettings; otherwise the casts below throw ClassCastException.
        if (session == null) {
            throw new IllegalArgumentException("Session is NULL");
        }
        if (message == null) {
            throw new IllegalArgumentException("Message is NULL");
        }
        Message msg = (Message) message;
        Header header = msg.getHeader();
        NetworkSettings linkHandler = (NetworkSettings) session.getHandler();
        switch (header.getHeaderType()) {
            case FORWARD_TCPIP_SUCCESS: {

                TunnelSession theTunnelSession = (TunnelSession) session.getAttribute(TunnelSession.class);
                if (theTunnelSession == null) {
                    throw new IllegalStateException("TunnelSession is null");
                }

                IoBuffer body = msg.getBody();
                // The body is the XML port-forwarding response, decoded with the protocol's text
                // decoder; the same text is later passed on as the event message.
                String response = body.getString(TEXT_DECODER);
                LOG.debug("{} <-- : {}", header.getHeaderType().getName(), response);

                IoSession ios = theTunnelSession.getIoTunnelSession();

                // Останавливаем SSL на сессии туннеля, если он запущен
                IoFilter ioFilter = ios.getFilterChain().get(SslFilter.class);
                if (ioFilter != null) {
                    SslFilter sslFilter = (SslFilter) ioFilter;
                    if (sslFilter.isSslStarted(session)) {
                        sslFilter.stopSsl(ios);
                    }
                }

                // Разбираем ответ о перенаправлении портов
                Unmarshaller um = (Unmarshaller) session.getAttribute(Unmarshaller.class);
                if (um == null) {
                    throw new IllegalStateException("IoSession doesn't have attribute Unmarshaller.class");
                }

                PortForwardingResponse pfr = (PortForwardingResponse) um.unmarshal(new StringReader(response));
                LOG.trace("PortForwardingResponse unmarshalled OK!");

                Map<InetSocketAddress, Set<ForwardedService>> socketMap = linkHandler.getSocketMapping();
                for (PortMappingInfo pmi : pfr.getPortMapping()) {
                    int service = pmi.getService();
                    if (service > 0) {
                        for (Entry<InetSocketAddress, Set<ForwardedService>> entry : socketMap.entrySet()) {
                            for (ForwardedService fs : entry.getValue()) {
                                if (fs.getServiceID() == service) {
                                    theTunnelSession.getLocalAddressToServicePortMap().put(entry.getKey(), service);
                                    theTunnelSession.getServiceToLocalAddressPortMap().put(service, entry.getKey());
                                    // сервис 443 в настройках не сохраняем
                                    if (service != 443) {
                                        CommonPreferencesService cps = CommonPreferences.getInstance();
                                        // Service 443 is the number that startTunnel requests;
                                        // every other matched service is persisted with its server
                                        // port and hostname.
                                        cps.saveForwardedService(entry.getKey(), service, fs.getRequestedPortOnServer(), fs.getRequestedHostname(), true);
                                    }
                                }
                            }
                        }
                    }
                }

                // передаем сообщение о сервисе
                NetworkEvent evt = new NetworkEvent(session);
                // The event goes out only after the maps are filled, so a listener reacting to
                // ServerConnected already sees the new service bindings.
                evt.setType(Type.ServerConnected);
                evt.setMessage(response);
                linkHandler.getNetworkListener().onNetworkEvent(evt);

                break;
            }
            case TEST_OK: {

                // Only checks that a tunnel session exists; a TEST_OK without one throws, and
                // otherwise nothing changes.
                TunnelSession theTunnelSession = (TunnelSession) session.getAttribute(TunnelSession.class);
                if (theTunnelSession == null) {
                    throw new IllegalStateException("TunnelSession is null");
                }

                break;
            }

            case FORWARD_TCPIP_CANCEL: {

                // The event carries neither a type nor a message set here, so the listener gets
                // only the session.
                NetworkEvent evt = new NetworkEvent(session);
                linkHandler.getNetworkListener().onNetworkEvent(evt);

                break;
            }
            case FORWARD_TCPIP_AVAILABLE: {

                // Same as the cancel case: an event carrying only the session, with no type or
                // message set.
                NetworkEvent evt = new NetworkEvent(session);
                linkHandler.getNetworkListener().onNetworkEvent(evt);

                break;
            }
            case FORWARD_TCPIP_NOT_AVAILABLE:{
            	
                // This case is reported as a TunnelError with a fixed text rather than a message
                // code.
                NetworkEvent evt = new NetworkEvent(session);
                evt.setType(Type.TunnelError);
                evt.setMessage("TCP-forward is not available for the requested service");
                linkHandler.getNetworkListener().onNetworkEvent(evt);
                
            	break;
            }
            case SLOT_DATA: {
                // The info block is read in order: an 8-byte slot id and then a 4-byte service
                // number, each read advancing the buffer position.
                IoBuffer infoBuf = header.getInfo();
                long slotId = infoBuf.getLong();
                int service = infoBuf.getInt();
                // Relay failures, including an unregistered service, are logged at trace level and
                // do not propagate out of processMessage.
                try {
                    relay(session, msg.getBody(), slotId, service);
                } catch (Exception e) {
                    LOG.trace("Relay error: {}", e.getMessage());
                }
                break;
            }
            case SLOT_CLOSE: {
                // Unlike SLOT_DATA, a missing tunnel session throws here; a slot id that is not in
                // the table is ignored.
                TunnelSession theTunnelSession = (TunnelSession) session.getAttribute(TunnelSession.class);
                if (theTunnelSession == null) {
                    throw new IllegalStateException("Tunnel session must be created before any operation on slots");
                }
                IoBuffer infoBuf = header.getInfo();
                long slotId = infoBuf.getLong();
                TunnelSlot tunnelSlot = theTunnelSession.getTunnelSlot(slotId);
                if (tunnelSlot != null) {
                    tunnelSlot.close();
                }
                break;
            }
            case USERAUTH_SUCCESS: {
                // The decoded body is passed to the listener unchanged as the event message.
                IoBuffer body = msg.getBody();
                String response = body.getString(TEXT_DECODER);

                NetworkEvent evt = new NetworkEvent(session);
                evt.setType(Type.AuthenticationSuccess);
                evt.setMessage(response);
                linkHandler.getNetworkListener().onNetworkEvent(evt);
                break;
            }
            case USERAUTH_FAILURE: {
                NetworkEvent evt = new NetworkEvent(session);
                evt.setType(Type.AuthenticationFailed);
                evt.setMessageCode("server.error.authentication.UsernamePass.wrong");
                linkHandler.getNetworkListener().onNetworkEvent(evt);
                // The session is closed immediately, and only after the listener has been notified
                // of the failure.
                session.close(true);
                break;
            }

            case USERAUTH_INFO_RESPONSE: {
                IoBuffer body = msg.getBody();
                String response = body.getString(TEXT_DECODER);

                NetworkEvent evt = new NetworkEvent(session);
                evt.setType(Type.AuthenticationInfo);
                evt.setMessage(response);
                linkHandler.getNetworkListener().onNetworkEvent(evt);

                break;
            }

            case PONG: {
                // Clears the waitForPong session attribute; nothing else is changed.
                session.removeAttribute("waitForPong");
                break;
            }

            case USERAUTH_DEMAND: {
                NetworkEvent evt = new NetworkEvent(session);
                evt.setType(Type.AuthenticationDemand);
                evt.setMessageCode("server.error.authentication.required");
                linkHandler.getNetworkListener().onNetworkEvent(evt);
                break;
            }

            default: {
                // Any other header type is only logged at warn level.
                LOG.warn("Default action on received message is not implemented yet!");
                break;
            }

        }
    }

    /**
     * Отправка сообщения на сервер в канал
     *
     * @param msg         - исходящее сообщение
     */
    public static void sendProtocolMessage(IoSession linkSession, Message msg) throws Exception {
        // A null session is reported as an IOException, unlike the IllegalStateException that the
        // other senders throw.
        if (linkSession == null) {
            throw new IOException("No connection to server.");
        }
        linkSession.write(msg);
    }

    /**
     * Sends a one-entry request for this service. The same body is used for an open and for a
     * cancel, and only the header type tells them apart.
     */
    public static void sendForwardingRequest(IoSession theLinkSession, InetSocketAddress lanSocket, int serviceID, int portOnServer, String requestedHostname, boolean isOpenRequest) throws Exception {
        if (theLinkSession == null)
            throw new IllegalStateException("no link");

        PortForwardingRequest pfr = new PortForwardingRequest();
        // The last argument is null here, whereas startTunnel passes its message in that position.
        pfr.add(requestedHostname, serviceID, portOnServer, null);

        NetworkSettings linkHandler = (NetworkSettings) theLinkSession.getHandler();
        if (!isOpenRequest) {
            LOG.debug("Sending FORWARD_TCPIP_CANCEL");
        } else {
            LOG.debug("Sending FORWARD_TCPIP_REQUEST");
        }
        HeaderType type = isOpenRequest ? HeaderType.FORWARD_TCPIP_REQUEST : HeaderType.FORWARD_TCPIP_CANCEL;

        // The info block stays empty: clear sets position 0 and limit to capacity, so all
        // info-size bytes go out with the header.
        IoBuffer infoBuff = IoBuffer.allocate(type.getInfoSize());
        infoBuff.clear();
        Header header = new Header(type, infoBuff);

        if (isOpenRequest) {
            // An open request replaces any set already stored for this socket with a single
            // service, and it does so before the message is written, so the success response can
            // find it.
            Set<ForwardedService> s = new HashSet<ForwardedService>();
            ForwardedService fs = new ForwardedService(serviceID, lanSocket.getHostString(), lanSocket.getPort(), portOnServer, requestedHostname, true);
            s.add(fs);
            linkHandler.getSocketMapping().put(lanSocket, s);
        } else {
            // A cancel request drops the mapping of this local socket, so that a later success
            // response binds the service only to the socket it was requested for.
            linkHandler.getSocketMapping().remove(lanSocket);
        }

        // The Marshaller is taken from the session and reconfigured on every call; a session
        // without one cannot send requests.
        Marshaller m = (Marshaller) theLinkSession.getAttribute(Marshaller.class);
        if (m == null)
            throw new IllegalStateException("IoSession doesn't have attribute Marshaller.class");
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
        // The encoding declared in the XML is the TEXT_ENCODER charset, so the declaration agrees
        // with the bytes written below.
        m.setProperty(Marshaller.JAXB_ENCODING, TEXT_ENCODER.charset().toString());

        StringWriter writer = new StringWriter();
        m.marshal(pfr, writer);

        String pfrStr = writer.toString();
        LOG.trace("--> {}", pfrStr);

        // The character count is only an initial capacity: auto-expand grows the buffer when the
        // encoding needs more bytes than characters. A blank string leaves the body null, and the
        // message is then sent without a body.
        int bodyLength = StringUtils.isBlank(pfrStr) ? 0 : pfrStr.length();
        IoBuffer bodyBuf = null;
        if (bodyLength > 0) {
            bodyBuf = IoBuffer.allocate(bodyLength).setAutoExpand(true);
            bodyBuf.putString(pfrStr, TEXT_ENCODER);
            // flip sets the limit to the encoded bytes so that only they are sent.
            bodyBuf.flip();
        }
        Message msg = new Message(header, bodyBuf);
        theLinkSession.write(msg);
    }

    /**
     * Sends one open request that lists every given service, but leaves the socket mapping
     * unchanged, so a success response binds only services already present there. An empty
     * collection still sends a request with no entries.
     */
    public static void sendInBulkForwardingRequest(IoSession theLinkSession, Collection<ForwardedService> fsList) throws Exception {
        if (theLinkSession == null)
            throw new IllegalStateException("no link");

        PortForwardingRequest pfr = new PortForwardingRequest();
        for (ForwardedService fs : fsList) {
            pfr.add(fs.getRequestedHostname(), fs.getServiceID(), fs.getRequestedPortOnServer(), null);
        }

        HeaderType type = HeaderType.FORWARD_TCPIP_REQUEST;
        IoBuffer infoBuff = IoBuffer.allocate(type.getInfoSize());
        infoBuff.clear();
        Header header = new Header(type, infoBuff);

        Marshaller m = (Marshaller) theLinkSession.getAttribute(Marshaller.class);
        if (m == null)
            throw new IllegalStateException("IoSession doesn't have attribute Marshaller.class");
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
        m.setProperty(Marshaller.JAXB_ENCODING, TEXT_ENCODER.charset().toString());

        StringWriter writer = new StringWriter();
        m.marshal(pfr, writer);

        String pfrStr = writer.toString();

        int bodyLength = StringUtils.isBlank(pfrStr) ? 0 : pfrStr.length();
        IoBuffer bodyBuf = null;
        if (bodyLength > 0) {
            bodyBuf = IoBuffer.allocate(bodyLength).setAutoExpand(true);
            bodyBuf.putString(pfrStr, TEXT_ENCODER);
            bodyBuf.flip();
        }
        Message msg = new Message(header, bodyBuf);
        LOG.trace("Writing new bulk forwarding");
        theLinkSession.write(msg);
    }

    /**
     * Accepts any object: null, a closing session, or a non-IoSession each raise IOException, and
     * only an open IoSession gets a PING with an empty info block and no body.
     */
    public static void sendPing(Object networkSession) throws IOException {
		if (networkSession == null) {
			throw new IOException("linkSession is null. PING is not send");
		}
		
		if (networkSession instanceof IoSession) {
			
			IoSession linkSession = (IoSession) networkSession;
			if (linkSession.isClosing()) {
				throw new IOException("No connection to server. PING is not send");
			}

			HeaderType type = HeaderType.PING;
			IoBuffer infoBuf = IoBuffer.allocate(type.getInfoSize());
			infoBuf.clear();
			Header header = new Header(type, infoBuf);
			Message msg = new Message(header, null);
			linkSession.write(msg);
			
		} else {
			throw new IOException("networkSession is not instance of org.apache.mina.core.session.IoSession");
		}    	
    }
    

    /**
     * Отправить на сервер пустое сообщение
     *
     * @param type - тип сообщения
     */
    public void sendEmptyMessage(IoSession linkSession, HeaderType type) {
        // The type is checked before the session, so a call with both arguments null reports the
        // missing HeaderType.
        if (type == null) {
            throw new IllegalArgumentException("HeaderType is null");
        }
        
        if (linkSession == null){
            throw new IllegalStateException("No connection to server.");
        }

        IoBuffer infoBuf = IoBuffer.allocate(type.getInfoSize());
        infoBuf.clear();
        Header header = new Header(type, infoBuf);
        Message msg = new Message(header, null);
        linkSession.write(msg);
    }

    /**
     * Builds its own JAXBContext and marshaller instead of reading the session attribute, so it
     * works on a session that has no Marshaller attached.
     */
    public static void startTunnel(String hostname, String message, boolean isManualStart, Object networkSession) throws Exception {
    	
    	if (networkSession == null) {
    		throw new IllegalArgumentException("networkSession is null");
    	}
    	
    	// isAssignableFrom accepts any IoSession implementation, which makes the cast below
    	// succeed.
    	if (!IoSession.class.isAssignableFrom(networkSession.getClass())) {
    		throw new IllegalArgumentException("networkSession must be instance of org.apache.mina.core.session.IoSession");
    	}

		
    	LOG.debug("Opening tunnel....");

    	IoSession theLinkSession = (IoSession) networkSession;
    	
		PortForwardingRequest pfr = new PortForwardingRequest();
		// Requests service 443 with server port 0 and carries the caller's message, which the
		// single-service request leaves null.
		pfr.add(hostname, 443, 0, message);

		HeaderType type = HeaderType.FORWARD_TCPIP_REQUEST;
		IoBuffer infoBuff = IoBuffer.allocate(type.getInfoSize());
		infoBuff.clear();
		Header header = new Header(type, infoBuff);
        
    	JAXBContext xmlContext = JAXBContext.newInstance(PortForwardingRequest.class);
    	Marshaller m = xmlContext.createMarshaller();

    	m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
    	m.setProperty(Marshaller.JAXB_ENCODING, TEXT_ENCODER.charset().toString());

    	StringWriter writer = new StringWriter();
    	m.marshal(pfr, writer);

    	String pfrStr = writer.toString();

    	int bodyLength = StringUtils.isBlank(pfrStr) ? 0 : pfrStr.length();
    	IoBuffer bodyBuf = null;
    	if (bodyLength > 0) {
    		bodyBuf = IoBuffer.allocate(bodyLength).setAutoExpand(true);
    		bodyBuf.putString(pfrStr, TEXT_ENCODER);
    		bodyBuf.flip();
    	}
    	Message msg = new Message(header, bodyBuf);
    	theLinkSession.write(msg);
    }
}
