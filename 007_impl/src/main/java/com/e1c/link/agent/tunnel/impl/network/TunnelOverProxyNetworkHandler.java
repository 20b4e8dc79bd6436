/*
 * Runs the client side of a tunnel reached through an HTTP proxy, and also holds the network
 * settings the agent configures beforehand. The listener, socket mapping, default service and idle
 * timeout are set first. sessionCreated then attaches a TunnelSession and a writer-idle time. Once
 * the proxy has connected, proxySessionOpened swaps the proxy filter for SSL plus the tunnel codec
 * and sends the first message. Incoming messages are handed to TunnelHelper, while idle, error and
 * close callbacks become NetworkEvents for the listener; the socket mapping map is shared and is
 * modified in place when the default service is added.
 */
package com.e1c.link.agent.tunnel.impl.network;

import com.e1c.link.agent.api.tunnel.NetworkEvent;
import com.e1c.link.agent.api.tunnel.NetworkListener;
import com.e1c.link.agent.api.tunnel.NetworkSettings;
import com.e1c.link.agent.api.tunnel.TunnelParams;
import com.e1c.link.agent.api.tunnel.TunnelServiceEvent;
import com.e1c.link.agent.model.ForwardedService;
import com.e1c.link.agent.tunnel.impl.TunnelHelper;
import com.e1c.link.common.TunnelProtocol;
import com.e1c.link.common.TunnelSession;
import com.e1c.link.common.codec.TunnelProtocolCodecFactory;
import com.e1c.link.messages.xml.PortForwardingRequest;
import com.e1c.link.messages.xml.PortForwardingResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.proxy.AbstractProxyIoHandler;
import org.apache.mina.proxy.filter.ProxyFilter;
import org.apache.mina.proxy.session.ProxyIoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelOverProxyNetworkHandler extends AbstractProxyIoHandler implements NetworkSettings
{

    private static final Logger LOG = LoggerFactory.getLogger(TunnelOverProxyNetworkHandler.class);

    /**
     * Receives every NetworkEvent raised here; it is read only through getNetworkListener, so a
     * no-op listener stands in when none was set.
     */
    protected NetworkListener networkListener;

    protected Map<Integer, Set<Integer>> portMapping;

    /**
     * Maps a local socket to the services forwarded through it. Its values form the forwarding
     * request sent when the proxy session opens, and the default service entry is written into it
     * at that moment.
     */
    protected Map<InetSocketAddress, Set<ForwardedService>> socketMapping = new HashMap<>();

    /**
     * Seconds of writer idleness before sessionIdle fires. It starts at the minimum, and
     * setIdleTimeout keeps it within SHORT..LONG.
     */
    protected int idleTimeout = TunnelParams.IdleTimeout.SHORT.getValue();
    /**
     * A value of zero or less, or a null defaultSocket, means no default service is added when the
     * session opens.
     */
    protected int defaultServiceID;
    protected InetSocketAddress defaultSocket;

    @Override
    public void setNetworkListener(NetworkListener listener)
    {
        this.networkListener = listener;
    }

    @Override
    public NetworkListener getNetworkListener()
    {
        if (networkListener != null)
        {
            return networkListener;
        }

        // Installed lazily and kept, so every later event dispatch can call the listener without a
        // null check.
        networkListener = new NetworkListener()
        {
            @Override
            public void onNetworkEvent(NetworkEvent evt)
            {
            }
        };

        return networkListener;
    }

    public void setPortMapping(Map<Integer, Set<Integer>> portMapping)
    {
        this.portMapping = portMapping;
    }

    public Map<Integer, Set<Integer>> getPortMapping()
    {
        if (portMapping == null)
        {
            // Created on first read so callers can add entries to the returned map directly.
            portMapping = new HashMap<>();
        }
        return portMapping;
    }

    public void setSocketMapping(Map<InetSocketAddress, Set<ForwardedService>> socketMapping)
    {
        this.socketMapping = socketMapping;
    }

    @Override
    public Map<InetSocketAddress, Set<ForwardedService>> getSocketMapping()
    {
        return socketMapping;
    }


    @Override
    public void setIdleTimeout(int seconds)
    {
        // Clamps into the allowed range: a value above LONG is stored as LONG, one below SHORT as
        // SHORT, and anything between is kept as given.
        if (seconds > TunnelParams.IdleTimeout.LONG.getValue())
        {
            LOG.warn(
                "IdleTimeout ({}) is greater than maximum value ({}). IdleTimeout is set to maximum allowed value",
                seconds,
                TunnelParams.IdleTimeout.LONG.getValue());
            idleTimeout = TunnelParams.IdleTimeout.LONG.getValue();
            return;
        }

        if (seconds < TunnelParams.IdleTimeout.SHORT.getValue())
        {
            LOG.warn(
                "IdleTimeout ({}) is less than minimum value ({}). IdleTimeout is set to minimal allowed value",
                seconds,
                TunnelParams.IdleTimeout.SHORT.getValue());
            idleTimeout = TunnelParams.IdleTimeout.SHORT.getValue();
            return;
        }

        idleTimeout = seconds;
    }

    public int getIdleTimeout()
    {
        return idleTimeout;
    }

    @Override
    public void setDefaultService(InetSocketAddress socket, int serviceID)
    {
        this.defaultSocket = socket;
        this.defaultServiceID = serviceID;
    }


    @Override
    public void proxySessionOpened(IoSession session) throws Exception
    {
        LOG.info("PROXY OPENED");
        if (LOG.isInfoEnabled()) {
            // The MINA proxy layer keeps its ProxyIoSession under this attribute; it is fetched
            // only when info logging is on.
            final ProxyIoSession proxyIoSession = (ProxyIoSession) session.getAttribute( ProxyIoSession.PROXY_SESSION );
            LOG.info("Proxy connection: {}", proxyIoSession.toString());
        }

        // The SSLContext must be put on the session under this key before connecting; without it
        // no TLS layer can be added and opening fails.
        SSLContext sslContext = (SSLContext) session.getAttribute("SSLContext");
        if (sslContext == null)
        {
            throw new IllegalStateException("SSLContext is null");
        }

        SslFilter sslFilter = new SslFilter(sslContext);
        // Client mode because this side starts the TLS handshake with the tunnel server.
        sslFilter.setUseClientMode(true);

        LOG.debug("adding filters to session");
        // SSL is added before the codec, so outgoing messages are encoded first and then
        // encrypted, and incoming bytes are decrypted before decoding.
        session.getFilterChain().addLast("sslFilter", sslFilter);
        session.getFilterChain().addLast("codec",
            new ProtocolCodecFilter(new TunnelProtocolCodecFactory()));


        String className = ProxyFilter.class.getName();
        // The chain entry is looked up by the filter's class name; removing it makes later traffic
        // bypass proxy handling now that the proxy connection is up.
        if (session.getFilterChain().contains(className)) {
            LOG.debug("removing proxy filter");
            session.getFilterChain().remove(className);
        } else {
            LOG.warn("ProxyFilter is not chained in session.");
        }

        JAXBContext jaxbContext = JAXBContext.newInstance(
            PortForwardingResponse.class, PortForwardingRequest.class);

        // Compact output in the tunnel protocol's text charset, so marshalled XML matches what the
        // codec encodes.
        Marshaller m = jaxbContext.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
        m.setProperty(Marshaller.JAXB_ENCODING, TunnelProtocol.TEXT_ENCODER.charset().toString());

        Unmarshaller um = jaxbContext.createUnmarshaller();

        // Stored under their class keys so later code on this session can fetch the same
        // marshaller and unmarshaller.
        session.setAttribute(Marshaller.class, m);
        session.setAttribute(Unmarshaller.class, um);

        Map<InetSocketAddress, Set<ForwardedService>> smap = this.getSocketMapping();
        // With no services mapped, only a TEST message is sent; the default service is recorded in
        // the mapping but not requested here.
        if (smap.isEmpty())
        {
            // Send test message
            final TunnelProtocol.HeaderType type = TunnelProtocol.HeaderType.TEST;
            IoBuffer infoBuf = IoBuffer.allocate(type.getInfoSize());
            infoBuf.clear();
            final TunnelProtocol.Header header = new TunnelProtocol.Header(type, infoBuf);
            final TunnelProtocol.Message msg = new TunnelProtocol.Message(header, null);

            if (this.defaultServiceID > 0 && this.defaultSocket != null)
            {
                Set<ForwardedService> linkServices = new HashSet<ForwardedService>();
                ForwardedService fs = new ForwardedService(this.defaultServiceID,
                    defaultSocket.getHostString(), defaultSocket.getPort(), -1, null, true);
                linkServices.add(fs);
                // put replaces any set already stored under the default socket.
                this.getSocketMapping().put(defaultSocket, linkServices);
            }
            else
            {
                LOG.warn("Default socket and service is not defined - link-tunnel will not be opened!");
            }

            session.write(msg);
        }
        else
        {
            LOG.trace("Sending FORWARD_TCP_REQUEST as initial message");
            // Flattens all mapped service sets into one list for a single bulk request.
            ArrayList<ForwardedService> fsList = new ArrayList<>();
            for (Set<ForwardedService> fsSet : smap.values()) {
                fsList.addAll(fsSet);
            }

            // fsList is collected before this put, so the default service is appended once; if the
            // default socket was already mapped, its old services stay in the list while the map
            // entry is replaced.
            if (this.defaultServiceID > 0 && this.defaultSocket != null)
            {
                Set<ForwardedService> linkServices = new HashSet<ForwardedService>();
                ForwardedService fs = new ForwardedService(this.defaultServiceID,
                    defaultSocket.getHostString(), defaultSocket.getPort(), -1, null, true);
                linkServices.add(fs);
                this.getSocketMapping().put(defaultSocket, linkServices);
                fsList.add(fs);
            }
            else
            {
                LOG.warn("Default socket and service is not defined - control panel is not accessible over Internet!");
            }

            TunnelHelper.sendInBulkForwardingRequest(session, fsList);
        }



    }

    @Override
    public void sessionCreated(IoSession session) throws Exception
    {
        // Create tunnel session handler for the connection and store it as attribute
        TunnelSession theTunnelSession = new TunnelSession(session);
        session.setAttribute(TunnelSession.class, theTunnelSession);

        // The timeout is read when the session is created, so a later setIdleTimeout affects only
        // new sessions.
        session.getConfig().setIdleTime(IdleStatus.WRITER_IDLE, idleTimeout);
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception
    {
        // A leftover waitForPong flag means an idle probe went unanswered, which sessionIdle turns
        // into a forced close.
        boolean isTimeout = session.getAttribute("waitForPong") != null;
        NetworkEvent evt = new NetworkEvent(session);

        if (isTimeout)
        {
            evt.setType(TunnelServiceEvent.Type.ConnectionTimeout);
        }
        else if (session.getAttribute("userDisconnected") != null)
        {
            evt.setType(TunnelServiceEvent.Type.ServerDisconnected);
        }
        else
        {
            evt.setType(TunnelServiceEvent.Type.ConnectionError);
        }

        // Detach the TunnelSession from the session and close it
        TunnelSession theTunnelSession = (TunnelSession) session.removeAttribute(TunnelSession.class);
        if (theTunnelSession != null)
        {
            theTunnelSession.close();
        }

        IoConnector connector = (IoConnector) session.removeAttribute(IoConnector.class);

        if (connector != null)
        {
            // Disposes the connector stored on this session, releasing its resources along with
            // the connection.
            connector.dispose();
        }
        else
        {
            LOG.warn("Failed to dispose connector for tunnel session - is null");
        }

        // The listener is notified last, after the tunnel session and connector are released.
        this.getNetworkListener().onNetworkEvent(evt);

    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception
    {

        NetworkEvent evt = new NetworkEvent(session);

        // setAttribute with only a key stores Boolean.TRUE and returns the previous value. The
        // first idle period reports IdleConnection and sets the flag; a second idle period with
        // the flag still set closes the session, which sessionClosed then reports as
        // ConnectionTimeout.
        if (session.setAttribute("waitForPong") == null)
        {
            evt.setType(TunnelServiceEvent.Type.IdleConnection);
            this.getNetworkListener().onNetworkEvent(evt);
        }
        else
        {
            session.close(true);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception
    {
        LOG.error("Tunnel exception", cause);

        // IOExceptions are split into SSL failures and plain connection failures, and all other
        // throwables are reported as generic tunnel errors.
        if (cause instanceof IOException)
        {
            if (cause instanceof SSLException)
            {
                NetworkEvent evt = new NetworkEvent(session);

                if (cause instanceof SSLHandshakeException)
                {
                    // A failed TLS handshake is reported to the listener as an authentication
                    // failure with a fixed message code.
                    evt.setType(TunnelServiceEvent.Type.AuthenticationFailed);
                    evt.setMessageCode("tunnel.error.authentication.ssl.clientCertificate.isNull");
                    this.getNetworkListener().onNetworkEvent(evt);
                }
                else if (cause instanceof SSLKeyException || cause instanceof SSLPeerUnverifiedException)
                {
                }
            }
            else
            {
                NetworkEvent evt = new NetworkEvent(session);
                evt.setType(TunnelServiceEvent.Type.ConnectionError);
                evt.setMessage(cause.getMessage());
                evt.setMessageCode("tunnel.error.connection.failed");
                this.getNetworkListener().onNetworkEvent(evt);
            }
            // Every IOException, SSL or not, ends the session, which also triggers sessionClosed.
            session.close(true);
        }
        else
        {
            NetworkEvent evt = new NetworkEvent(session);
            evt.setType(TunnelServiceEvent.Type.ConnectionError);
            evt.setMessage(cause.getMessage());
            evt.setMessageCode("tunnel.error");
            this.getNetworkListener().onNetworkEvent(evt);

            session.close(true);
        }
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception
    {
        // All decoded tunnel messages are handled by TunnelHelper with this session as context.
        TunnelHelper.processMessage(session, message);
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception
    {
    }
}
