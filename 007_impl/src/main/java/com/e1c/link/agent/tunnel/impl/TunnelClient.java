/*
 * Maintains one TLS connection from the agent to a tunnel server over Apache MINA, either directly
 * or through an HTTP CONNECT proxy, and reports outcomes to bound TunnelAware listeners as
 * TunnelServiceEvents. Settings collect in the shared tunnelConfig map from OSGi configuration
 * updates, load-balancer updates, the optional LinkRequestor and the setters. connect reads that
 * map, checks it, builds the network handler with its forwarding table, then opens the session
 * kept in linkSession. Binding a publisher, certificate enroller or ConfigurationAdmin, a
 * configuration update and a keystore change each start a thread that disconnects and reconnects.
 * Listener changes and event broadcasts share the evtLock monitor, while connect and load-balancer
 * updates serialize on the instance.
 */
package com.e1c.link.agent.tunnel.impl;

import static com.e1c.link.agent.tunnel.impl.TunnelHelper.sendProtocolMessage;
import static com.e1c.link.common.TunnelProtocol.TEXT_ENCODER;

import com.e1c.link.agent.api.CertificateEnroller;
import com.e1c.link.agent.api.CommonPreferencesService;
import com.e1c.link.agent.api.KeystoreAware;
import com.e1c.link.agent.api.LoadBalancerAware;
import com.e1c.link.agent.api.PublisherService;
import com.e1c.link.agent.api.TunnelAware;
import com.e1c.link.agent.api.TunnelService;
import com.e1c.link.agent.api.tunnel.NetworkEvent;
import com.e1c.link.agent.api.tunnel.NetworkListener;
import com.e1c.link.agent.api.tunnel.NetworkSettings;
import com.e1c.link.agent.api.tunnel.TunnelParams;
import com.e1c.link.agent.api.tunnel.TunnelServiceEvent;
import com.e1c.link.agent.api.tunnel.TunnelServiceEvent.InfoKey;
import com.e1c.link.agent.api.tunnel.TunnelServiceEvent.Type;
import com.e1c.link.agent.common.CommonPreferences;
import com.e1c.link.agent.common.WebUtils;
import com.e1c.link.agent.model.ForwardedService;
import com.e1c.link.agent.model.InternetProxy;
import com.e1c.link.agent.model.KeystoreMetaData;
import com.e1c.link.agent.model.LinkServices;
import com.e1c.link.agent.tunnel.impl.network.TunnelNetworkHandler;
import com.e1c.link.agent.tunnel.impl.network.TunnelOverProxyNetworkHandler;
import com.e1c.link.common.TunnelProtocol.Header;
import com.e1c.link.common.TunnelProtocol.HeaderType;
import com.e1c.link.common.TunnelProtocol.Message;
import com.e1c.link.common.TunnelSession;
import com.e1c.link.common.codec.TunnelProtocolCodecFactory;
import com.e1c.link.messages.xml.AuthRequest;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.CodeSource;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.proxy.ProxyConnector;
import org.apache.mina.proxy.handlers.http.HttpProxyRequest;
import org.apache.mina.proxy.session.ProxyIoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.prefs.PreferencesService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelClient implements TunnelService, NetworkListener, ManagedService, LoadBalancerAware, KeystoreAware
{
	/**
	 * IoBuffer's direct-buffer flag is a static, JVM-wide setting, so it also governs the header
	 * and body buffers allocated in sendLogin and any other default IoBuffer allocation in the
	 * process.
	 */
	static
	{
		// Turn on direct buffers
		IoBuffer.setUseDirectBuffer(true);
	}

	protected static Logger LOG = LoggerFactory.getLogger(TunnelClient.class);

	/**
	 * The single connection to the tunnel server: set by connect once the connect future
	 * completes, cleared by disconnect and by reconnect's close listener, and read by isConnected,
	 * getNetworkSession and sendLogin.
	 */
	protected IoSession linkSession;

	/**
	 * Rebuilt on each connect: the proxy-aware handler when a proxy host is configured, the plain
	 * one otherwise. connect casts it to NetworkSettings, so any handler assigned here must
	 * implement that interface.
	 */
	protected IoHandler handler;

	/**
	 * Listeners for every TunnelServiceEvent; membership changes and broadcasts happen under
	 * evtLock so a listener is never added or removed mid-broadcast.
	 */
	protected Set<TunnelAware> tunnelAwares = new HashSet<TunnelAware>();

	protected PreferencesService preferencesService;

	protected volatile PublisherService publisherService;

	protected volatile CertificateEnroller certificateEnroller;

	protected ConfigurationAdmin configAdmin;

	/**
	 * Monitor for listener membership, service binding and event delivery; each synchronized block
	 * ends with notify, which wakes one thread waiting on this monitor, if any.
	 */
	private Object evtLock = new Object();

	/**
	 * Merged string settings keyed mostly by TunnelParams.TunnelConfig names, though updated() may
	 * store any key. Entries are only ever added or overwritten, never removed, so a value stays
	 * until a later source replaces that key.
	 */
	private volatile Map<String, String> tunnelConfig = new HashMap<String, String>();

	private CommonPreferencesService commonPreferences = CommonPreferences.getInstance();

	/**
	 * Optional; when set, connect asks it for the target server and stores its answer before
	 * merging the caller's map, so an explicit server name or port in that map wins.
	 */
	private LinkRequestor linkRequestor;

	@Override
	public boolean isConnected() {
		// True only when a session exists and MINA still reports it connected; a closed but not
		// yet cleared session counts as disconnected.
		if (linkSession != null && linkSession.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Synchronized so that reconnect threads, load-balancer updates and direct calls run one at a
	 * time. Problems in the configuration publish a ConnectionConfigError and return; a missing
	 * enroller, unreadable keystore, missing LINK-port or failed TLS setup only log and return.
	 * When already connected the call does nothing but warn.
	 */
	@Override
	public synchronized void connect(Map<String, String> config)
	{
		if (!isConnected())
		{
			// Returning here happens before the caller's config is merged, so that map is dropped
			// rather than kept for a later attempt.
			if (certificateEnroller == null)
			{
				LOG.warn("Certificate enroller is not yet loaded. Connection to tunnel-server is imposible");
				return;
			}

			try {
				// Only a probe that the keystore can be read now; the result is discarded and
				// getSSLContext fetches the metadata again when building the TLS context.
				certificateEnroller.getKeystoreMetaData();
			}catch (Exception e) {
				LOG.warn("Keystore meta data is unavailable. Connection to tunnel-server is impossible");
				if (LOG.isTraceEnabled())
					LOG.trace("Reason", e);
				return;
			}

			// Ask the link requestor for the target tunnel-server (host[:port])
			LinkRequestor theLR = getLinkRequestor();
			if (theLR != null) {
				theLR.setHttpClient(WebUtils.getConfiguredHttpsClient());
				String targetServer = theLR.getTargetServer();
				if (targetServer != null) {
					LOG.debug("link-agent is targeted to {}", targetServer);
					// Splits host[:port]: "host:8443" gives name "host" and port "8443", while a
					// bare "host" falls back to port "443".
					String[] parts = targetServer.split(":");
					tunnelConfig.put(TunnelParams.TunnelConfig.TUNNEL_SERVER_NAME.toString(), parts[0]);
					tunnelConfig.put(TunnelParams.TunnelConfig.TUNNEL_SERVER_PORT.toString(),
							parts.length > 1 ? parts[1] : "443");
				}
			}
			LOG.debug("Connecting to tunnel-server...");
			// A null config means only previously stored settings are used, which is how
			// onTunnelConfigUpdated and onLoadBalancerUpdate call this.
			if (config != null)
				tunnelConfig.putAll(config);

			try	{
				// checkConfig throws IllegalStateException when a dependency or a server key is
				// missing; its message is passed on as message_value with the generic code
				// tunnel.error.config.
				checkConfig();
			} catch (Exception ex)	{
				{
					TunnelServiceEvent e = new TunnelServiceEvent(this);
					e.setCause(ex);
					e.setEventType(Type.ConnectionConfigError);
					Map<String, String> m = new HashMap<String, String>();
					m.put(InfoKey.message_value.toString(), ex.getMessage());
					m.put(InfoKey.message_code.toString(), "tunnel.error.config");
					e.getSettings().put(InfoKey.message.toString(), m);
					synchronized (evtLock)	{
						for (TunnelAware tunnelAware : tunnelAwares)
							tunnelAware.onTunnelServiceEvent(e);
						evtLock.notify();
					}
				}
				return;
			}

			if (tunnelConfig.isEmpty())	{
				LOG.error("Tunnel configuration is empty");

				TunnelServiceEvent e = new TunnelServiceEvent(this);
				e.setEventType(Type.ConnectionConfigError);
				Map<String, String> m = new HashMap<String, String>();
				m.put(InfoKey.message_code.toString(), "tunnel.error.config.isEmpty");
				e.getSettings().put(InfoKey.message.toString(), m);
				synchronized (evtLock) {
					for (TunnelAware tunnelAware : tunnelAwares)
						tunnelAware.onTunnelServiceEvent(e);
					evtLock.notify();
				}
				return;
			}

			// Determine remote hostname and port
			String tunSrvHostname = tunnelConfig.get(TunnelParams.TunnelConfig.TUNNEL_SERVER_NAME.toString());
			LOG.debug("Tunnel hostname - {}", tunSrvHostname);
			// checkConfig only checks that the key exists, so a blank or null value stored under
			// it is caught here, for example after setTunnelServer(null).
			if (StringUtils.isBlank(tunSrvHostname))
			{
				TunnelServiceEvent e = new TunnelServiceEvent(this);
				e.setEventType(Type.ConnectionConfigError);
				Map<String, String> m = new HashMap<String, String>();
				m.put(InfoKey.message_code.toString(), "tunnel.error.config.serverName.isEmpty");
				e.getSettings().put(InfoKey.message.toString(), m);
				synchronized (evtLock)
				{
					for (TunnelAware tunnelAware : tunnelAwares)
						tunnelAware.onTunnelServiceEvent(e);
					evtLock.notify();
				}
				return;
			}
			int tunSrvPort;
			try
			{
				// Accepts 0 through 65535; "70000" reaches the isOutOfRange event and "abc" the
				// isNotNumber event.
				tunSrvPort = Integer.parseInt(tunnelConfig.get(TunnelParams.TunnelConfig.TUNNEL_SERVER_PORT.toString()));
				if (tunSrvPort < 0 || tunSrvPort > 65535)
				{
					TunnelServiceEvent e = new TunnelServiceEvent(this);
					e.setEventType(Type.ConnectionConfigError);
					Map<String, String> m = new HashMap<String, String>();
					m.put(InfoKey.message_code.toString(), "tunnel.error.config.serverPort.isOutOfRange");
					e.getSettings().put(InfoKey.message.toString(), m);
					synchronized (evtLock)
					{
						for (TunnelAware tunnelAware : tunnelAwares)
							tunnelAware.onTunnelServiceEvent(e);
						evtLock.notify();
					}
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				TunnelServiceEvent e = new TunnelServiceEvent(this);
				e.setCause(ex);
				e.setEventType(Type.ConnectionConfigError);
				Map<String, String> m = new HashMap<String, String>();
				m.put(InfoKey.message_code.toString(), "tunnel.error.config.serverPort.isNotNumber");
				e.getSettings().put(InfoKey.message.toString(), m);
				synchronized (evtLock)
				{
					for (TunnelAware tunnelAware : tunnelAwares)
						tunnelAware.onTunnelServiceEvent(e);
					evtLock.notify();
				}
				return;
			}
			catch (NullPointerException ex)
			{
				TunnelServiceEvent e = new TunnelServiceEvent(this);
				e.setCause(ex);
				e.setEventType(Type.ConnectionConfigError);
				e.setFqdn(tunnelConfig.get(TunnelParams.TunnelConfig.TUNNEL_HOSTNAME_FQDN.toString()));
				Map<String, String> m = new HashMap<String, String>();
				m.put(InfoKey.message_code.toString(), "tunnel.error.config.serverPort.isNull");
				e.getSettings().put(InfoKey.message.toString(), m);
				synchronized (evtLock)
				{
					for (TunnelAware tunnelAware : tunnelAwares)
						tunnelAware.onTunnelServiceEvent(e);
					evtLock.notify();
				}
				return;
			}

			LOG.debug("Connecting to tunnel-server");
			InetSocketAddress proxySocketAddr = null;
			InternetProxy proxyData = null;
			try {
				proxyData = commonPreferences.getProxy();
				// A proxy is used only when its hostname is non-blank; any exception while reading
				// proxy preferences, a null result included, leaves proxySocketAddr null and leads
				// to a direct connection.
				if (StringUtils.isNotBlank(proxyData.getHostname())) {
					proxySocketAddr = new InetSocketAddress(proxyData.getHostname(), proxyData.getPort());
				}
			} catch (Exception e) {
				//do nothing, because of null default
			}
			// Both this handler choice and the connector choice further down key on
			// proxySocketAddr, so the handler type always matches the connector built for it.
			if (proxySocketAddr != null) {
				handler = new TunnelOverProxyNetworkHandler();
			} else {
				handler = new TunnelNetworkHandler();
			}
			NetworkSettings networkHandler = (NetworkSettings)handler;

			String sIdleTimeout = tunnelConfig.get(TunnelParams.TunnelConfig.TUNNEL_IDLE_TIMEOUT.toString());
			// The idle timeout is optional; a non-numeric value is logged and the handler keeps
			// its own default.
			if (sIdleTimeout != null)
			{
				try
				{
					int myIdleTimeout = Integer.parseInt(sIdleTimeout);
					networkHandler.setIdleTimeout(myIdleTimeout);
				}
				catch (NumberFormatException e)
				{
					LOG.warn("Idle timeout must be a number: {}", sIdleTimeout);
				}
			}

			// The handler reports network events back through onNetworkEvent, which turns them
			// into TunnelServiceEvents for the listeners.
			networkHandler.setNetworkListener(this);

			// ------------ Preparing Forwarding Request services
			CommonPreferencesService cps = CommonPreferences.getInstance();
			try
			{
				// Each stored forwarded service is mapped by its local socket to a one-element
				// set; a later service with the same socket replaces the earlier entry, because
				// put overwrites it.
				Collection<ForwardedService> fsList = cps.getForwardedServices();
				for (ForwardedService fs : fsList)
				{
					try
					{
						if (fs.getServiceID() == LinkServices.HTTP.getServiceId() && (fs.getPort() <= 0 || fs.getHostname() == null))
						{
							int linkHttpPort =
								Integer.parseInt(tunnelConfig.get(TunnelParams.TunnelConfig.LINK_HTTP_PORT.toString()));
							fs.setPort(linkHttpPort);
							fs.setHostname(InetAddress.getLoopbackAddress().getHostAddress());
						}
						InetSocketAddress socket = new InetSocketAddress(fs.getHostname(), fs.getPort());
						Set<ForwardedService> linkServices = new HashSet<ForwardedService>();
						linkServices.add(fs);
						networkHandler.getSocketMapping().put(socket, linkServices);
					} catch (Exception e)	{
						LOG.error("Failed to add service {} to FORWARD_TCPIP_REQUEST", fs.getServiceID());
						if (LOG.isDebugEnabled())
							LOG.debug("reason", e);
					}
				}
			} catch (Exception e) {
				LOG.error("Failed to get preferences for forwarded services: {}", e.getMessage());
			}
			//-----------------

			// Default service: the LINK-port on the loopback interface
			if (!tunnelConfig.containsKey(TunnelParams.TunnelConfig.LINK_PORT.toString()))
			{
				LOG.warn("No LINK-port on load-balancer. Will retry to establish connection later...");
				return;
			}
			int linkPort = Integer.parseInt(tunnelConfig.get(TunnelParams.TunnelConfig.LINK_PORT.toString()));
			LOG.debug("Registering link tcp-port {} for forwarding", linkPort);
			// Traffic without a specific mapping in the socket table goes to the LINK-port on
			// loopback.
			networkHandler.setDefaultService(new InetSocketAddress(InetAddress.getLoopbackAddress(), linkPort), 443);

			// Besides building the context, getSSLContext copies the keystore's FQDN into
			// tunnelConfig; a null result has already been logged or broadcast there.
			SSLContext sslContext = getSSLContext();
			if (sslContext == null) {
				return;
			}

			LOG.debug("Creating connector for tunnel-server {}:{}", tunSrvHostname, tunSrvPort);

			InetSocketAddress tunnelServerAddress;
			try {
				// The constructor attempts name resolution but does not fail on an unknown host,
				// producing an unresolved address that then fails at connect; it throws only on
				// invalid arguments.
				tunnelServerAddress = new InetSocketAddress(tunSrvHostname, tunSrvPort);
			} catch (Exception e) {
				LOG.error("Failed to create socket address for {}:{}", tunSrvHostname, tunSrvPort);
				return;
			}

			IoConnector connector;
			if (proxySocketAddr != null) {
				// The property keys USER, DOMAIN, WORKSTATION and PWD are the names MINA's HTTP
				// proxy authentication handlers read. Domain and workstation fall back to the
				// USERDOMAIN and COMPUTERNAME environment variables, which are usually set only on
				// Windows and are null elsewhere.
				HashMap<String, String> props = new HashMap<String, String>();
				//Fill w/ properties
				props.put("USER", proxyData.getUsername());
				String domain = proxyData.getDomain() != null ? proxyData.getDomain() : System.getenv("USERDOMAIN");
				props.put("DOMAIN", domain);
				String workstation = proxyData.getWorkstation() != null ?
						proxyData.getWorkstation() : System.getenv("COMPUTERNAME");
				props.put("WORKSTATION", workstation);
				props.put("PWD", proxyData.getPassword());
				// Only the key names are traced, so the password value does not reach the log.
				LOG.trace("{}", props.keySet());
				// Creating proxy request obj w/ proper properties
				String tunnelHttpUri = tunnelServerAddress.getHostString() + ":" + tunnelServerAddress.getPort();
				HttpProxyRequest proxyRequest = new HttpProxyRequest("CONNECT", tunnelHttpUri, "HTTP/1.1");
				Map<String, List<String>> headers = new HashMap<String, List<String>>();
				headers.put("Host", Collections.singletonList(tunnelServerAddress.getHostString()));
				headers.put("User-Agent", Collections.singletonList(proxyData.getMimicUserAgent()));
				proxyRequest.setHeaders(headers);
				proxyRequest.setProperties(props);

				ProxyIoSession proxyIoSession = new ProxyIoSession(proxySocketAddr, proxyRequest);

				// Two I/O processor threads here against one for the direct connector below.
				NioSocketConnector targetConnector = new NioSocketConnector(2);

				SslFilter sslFilter = new SslFilter(sslContext);
				sslFilter.setUseClientMode(true);

				// The ProxyConnector connects to the proxy address held in proxyIoSession rather
				// than a default remote address, and unlike the direct branch no filters are added
				// to the chain here; the debug loop lists whatever the target connector's chain
				// holds.
				ProxyConnector proxyConnector = new ProxyConnector(targetConnector);
				proxyConnector.setProxyIoSession(proxyIoSession);
				proxyConnector.setHandler(handler);
				//next connectors filters
				if (LOG.isDebugEnabled()) {
					List<IoFilterChain.Entry> filters = targetConnector.getFilterChain().getAll();
					for (int i = 0; i < filters.size(); i++) {
						LOG.debug("Filter {} : {} [{}]", new Object[] {i, filters.get(i).getName(), filters.get(i).getClass()});
					}
				}
				connector = proxyConnector;
			} else {
				NioSocketConnector nioConnector = new NioSocketConnector(1);
				nioConnector.setDefaultRemoteAddress(tunnelServerAddress);
				nioConnector.setHandler(handler);
				SslFilter sslFilter = new SslFilter(sslContext);
				sslFilter.setUseClientMode(true);

				// Order matters: addFirst puts the codec at the head, then the second addFirst
				// places sslFilter before it, giving sslFilter, codec, handler. Incoming bytes are
				// decrypted before decoding and outgoing messages are encoded before encryption;
				// swapping the two calls would place the codec outside TLS.
				nioConnector.getFilterChain().addFirst("codec", new ProtocolCodecFilter(new TunnelProtocolCodecFactory()));
				nioConnector.getFilterChain().addFirst("sslFilter", sslFilter);
				connector = nioConnector;
			}

			try {
				// The SSL context is stored on the session as it is created, before the proxy
				// handler's proxySessionOpened looks for it.
				ConnectFuture futureConnect = connector.connect(new IoSessionInitializer<ConnectFuture>()
				{
					@Override
					public void initializeSession(IoSession session, ConnectFuture future)
					{
						session.setAttribute("SSLContext", sslContext);
					}
				});
				// await blocks while this instance's monitor is held; MINA's getSession rethrows a
				// failed connect as a RuntimeIoException, which lands in the catch below.
				linkSession = futureConnect.await().getSession();
				// The connector is stored on the session so it can be reached from the session alone.
				linkSession.setAttribute(IoConnector.class, connector);
			} catch (Exception ex) {
				LOG.error("Connection to tunnel-server failed: {}", ex.getMessage());
				//disposing connector
				connector.dispose();
				{
					TunnelServiceEvent e = new TunnelServiceEvent(this);
					e.setCause(ex);
					e.setEventType(Type.ConnectionError);
					e.setFqdn(tunnelConfig.get(TunnelParams.TunnelConfig.TUNNEL_HOSTNAME_FQDN.toString()));
					Map<String, String> m = new HashMap<String, String>();
					m.put(InfoKey.message_code.toString(), "tunnel.error");
					m.put(InfoKey.message_value.toString(), ex.getMessage());
					e.getSettings().put(InfoKey.message.toString(), m);
					synchronized (evtLock)
					{
						for (TunnelAware tunnelAware : tunnelAwares)
							tunnelAware.onTunnelServiceEvent(e);
						evtLock.notify();
					}
				}
				return;
			}
		}
		else
		{
			LOG.warn("Connect command is ignored, because link-agent is already connected to link-server");
		}
	}

	@Override
	public void disconnect()
	{
		// The userDisconnected attribute is set before closing so code that inspects the session
		// while it closes can tell the close was requested here. close(true) drops pending writes,
		// and the field is cleared at once without waiting for the close to finish.
		if (linkSession != null)
		{
			linkSession.setAttribute("userDisconnected");
			linkSession.close(true);
			linkSession = null;
		}
	}

	/**
	 * Does nothing when there is no session. For a live session, connect runs from the close
	 * listener on a MINA thread once the close completes; for a dead one it runs at once. Failures
	 * are logged without their cause.
	 */
	protected void reconnect(final Map<String, String> config)
	{
		if (linkSession != null)
		{
			if (linkSession.isConnected())
			{
				CloseFuture future = linkSession.close(true);
				future.addListener(new IoFutureListener<CloseFuture>()
				{
					@Override
					public void operationComplete(CloseFuture closeFuture)
					{
						linkSession = null;
						try
						{
							connect(config);
						}
						catch (Exception e)
						{
							LOG.error("Failed to reconnect");
						}
					}
				});
			}
			else
			{
				try
				{
					connect(config);
				}
				catch (Exception e)
				{
					LOG.error("Failed to re-connect");
				}
			}
		}
	}

	@Override
	public void openTunnel(Map<String, String> config, Map<Integer, Set<Integer>> exposedLocalPorts) throws Exception
	{
		// connect runs before the port check, so a connection may be made even when this call then
		// throws.
		connect(config);
		if (exposedLocalPorts == null || exposedLocalPorts.isEmpty())
			throw new IllegalStateException("exposed local ports are not set yet. Call setExposedLocalPorts() before");
	}

	@Override
	public void closeTunnel()
	{
	}

	@Override
	public IoSession getNetworkSession()
	{
		return linkSession;
	}

	/**
	 * The synchronized modifier guards only the thread's creation; the disconnect and reconnect
	 * run on the new "Tunnel Thread", and each call starts its own thread, with connect's lock
	 * ordering concurrent attempts.
	 */
	public synchronized void onTunnelConfigUpdated()
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				disconnect();
				connect(null);
			}
		}, "Tunnel Thread");
		t.start();
	}

	/**
	 * Resolves a null lanSocket before the try, so a missing HTTP link port throws to the caller,
	 * while failures inside the try are only logged. A non-HTTP service without a socket is mapped
	 * to the loopback port equal to its ID, e.g. service 22 to loopback:22.
	 */
	@Override public void addExtraService(InetSocketAddress lanSocket, int serviceID, int portOnServer, String requestedHostname) throws Exception
	{
		// The session is captured once, before socket resolution; a disconnect after this point
		// still leaves this call using the old session.
		IoSession theLinkSession = getNetworkSession();
		if (lanSocket == null)
		{
			if (serviceID == LinkServices.HTTP.getServiceId())
			{
				if (!tunnelConfig.containsKey(TunnelParams.TunnelConfig.LINK_HTTP_PORT.toString()))
					throw new IllegalStateException("No http link port in configuration");
				int httpLinkPort =
					Integer.parseInt(tunnelConfig.get(TunnelParams.TunnelConfig.LINK_HTTP_PORT.toString()));
				lanSocket = new InetSocketAddress(InetAddress.getLoopbackAddress(), httpLinkPort);
				LOG.info("Service {} is mapped to configured port {}", serviceID, httpLinkPort);
			}
			else
			{
				LOG.warn("Service {} is mapped to the same tcp-port ({}) on loopback interface", serviceID, serviceID);
				lanSocket = new InetSocketAddress(InetAddress.getLoopbackAddress(), serviceID);
			}
		}
		try
		{
			if (theLinkSession == null)
				throw new IllegalArgumentException("Link session is NULL");
			TunnelSession theTunnelSession = (TunnelSession) theLinkSession.getAttribute(TunnelSession.class);
			if (theTunnelSession == null)
				throw new IllegalStateException("TunnelSession is null");
			// An existing registration is cleared from both maps. If it pointed to a different
			// local socket, a cancel request (false) is sent for the old socket before the new one
			// is requested (true). If it matches, the same mapping is requested again (true).
			InetSocketAddress regSocket = theTunnelSession.getServiceToLocalAddressPortMap().get(serviceID);
			if (regSocket != null)
			{
				theTunnelSession.getServiceToLocalAddressPortMap().remove(serviceID);
				theTunnelSession.getLocalAddressToServicePortMap().remove(regSocket);
				if (!regSocket.equals(lanSocket))
					TunnelHelper.sendForwardingRequest(theLinkSession, regSocket, serviceID, portOnServer,
						requestedHostname, false);
				else
					LOG.trace("regsocket in tunnel session equals to lansocket");
			}
			TunnelHelper.sendForwardingRequest(theLinkSession, lanSocket, serviceID, portOnServer, requestedHostname,
				true);
		}
		catch (Exception e)
		{
			LOG.warn("Failed to remove extra service from link-agent: {}", e.getMessage());
		}
	}

	/**
	 * The preference entry for the service is removed in finally, so it disappears even when there
	 * is no session or the cancel request fails.
	 */
	@Override public void removeExtraService(InetSocketAddress lanSocket, int serviceID, int portOnServer, String requestedHostname) throws Exception
	{
		if (lanSocket == null)
		{
			if (serviceID == LinkServices.HTTP.getServiceId())
			{
				if (!tunnelConfig.containsKey(TunnelParams.TunnelConfig.LINK_HTTP_PORT.toString()))
					LOG.warn("No http link port in configuration");
				else
				{
					int httpLinkPort =
							Integer.parseInt(tunnelConfig.get(TunnelParams.TunnelConfig.LINK_HTTP_PORT.toString()));
					lanSocket = new InetSocketAddress(InetAddress.getLoopbackAddress(), httpLinkPort);
					LOG.info("Service {} is unmapped from configured port {}", serviceID, httpLinkPort);
				}
			}
			else
			{
				LOG.info("Removing service {} mapped to the same port on loopback interface", serviceID);
				lanSocket = new InetSocketAddress(InetAddress.getLoopbackAddress(), serviceID);
			}
		}
		try
		{
			IoSession theLinkSession = getNetworkSession();
			if (theLinkSession == null)
				throw new IllegalArgumentException("Link session is NULL");
			TunnelSession theTunnelSession = (TunnelSession) theLinkSession.getAttribute(TunnelSession.class);
			if (theTunnelSession == null)
				throw new IllegalStateException("TunnelSession is null");

			// remove returns the previous registration, so the lookup and the deletion happen in
			// one step; that socket is used when no lanSocket could be resolved, e.g. HTTP with no
			// configured link port.
			InetSocketAddress regSocket = theTunnelSession.getServiceToLocalAddressPortMap().remove(serviceID);
			if (lanSocket == null)
				lanSocket = regSocket;
			if (lanSocket != null)
			{
				theTunnelSession.getLocalAddressToServicePortMap().remove(lanSocket);
				TunnelHelper
						.sendForwardingRequest(theLinkSession, lanSocket, serviceID, portOnServer, requestedHostname,
								false);
			}
		} catch (Exception e){
			LOG.warn("Failed to unmap extra service on link-server: {}", e.getMessage());
		}
		finally
		{
			commonPreferences.removeForwardedService(lanSocket, serviceID);
		}
	}

	/**
	 * Builds a USERAUTH_REQUEST message with an empty info buffer sized by the header type and an
	 * XML AuthRequest body, then writes it to linkSession.
	 */
	protected void sendLogin(String username, String password) throws Exception
	{
		if (username == null || username.length() < 1)
			throw new IllegalArgumentException("Username can't be BLANK!");
		if (password == null)
			throw new IllegalArgumentException("Password can't be NULL!");

		HeaderType type = HeaderType.USERAUTH_REQUEST;
		IoBuffer infoBuf = IoBuffer.allocate(type.getInfoSize());
		infoBuf.clear();
		Header header = new Header(type, infoBuf);

		AuthRequest authReq = new AuthRequest(username, password, "1.0.0");
		authReq.setProtocolVersion("1.0");
		authReq.setSslOnAgent(false);

		LOG.debug("Creating xmlContext... for {}", authReq.getClass());

		ClassLoader classLoader = TunnelClient.class.getClassLoader();
		LOG.debug("JAXBContext class loader: {}", JAXBContext.class.getClassLoader());
		LOG.debug("AuthReq class loader: {}", classLoader);
		LOG.debug("TunnelClient class loader: {}", TunnelClient.class.getClassLoader());
		CodeSource codeSource = JAXBContext.class.getProtectionDomain().getCodeSource();
		if (codeSource != null) {
			LOG.debug("JAXB is loaded from {}", codeSource.getLocation());
		} else {
			LOG.debug("JAXB code source is null");
		}

		// The context path is AuthRequest's package, loaded through this class's loader rather
		// than the thread context loader, which matters when classes are split across module
		// loaders.
		JAXBContext xmlContext = JAXBContext.newInstance(AuthRequest.class.getPackage().getName(), classLoader);
		LOG.debug("Creating marshaller...");
		Marshaller m = xmlContext.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
		// The XML declaration names the same charset that TEXT_ENCODER uses below, so the declared
		// and actual encodings agree.
		m.setProperty(Marshaller.JAXB_ENCODING, TEXT_ENCODER.charset().toString());
		StringWriter writer = new StringWriter();
		m.marshal(authReq, writer);
		String body = writer.toString();
		// Capacity starts at the character count but auto-expands, because the encoded form grows
		// whenever the charset needs more than one byte per character; flip then sets position 0
		// and the limit to the bytes written.
		IoBuffer bodyBuf = IoBuffer.allocate(body.length()).setAutoExpand(true);
		bodyBuf.putString(body, TEXT_ENCODER);
		bodyBuf.flip();

		Message msg = new Message(header, bodyBuf);
		sendProtocolMessage(linkSession, msg);
	}

	@Override public void onNetworkEvent(NetworkEvent evt) throws Exception
	{
		// Converts a handler event into a TunnelServiceEvent whose source is the NetworkEvent;
		// nothing is built when no listeners are bound.
		LOG.trace("NetworkEvent :: {} ({} : {}) -> {} tunnel awares", evt.getType(), evt.getMessage(), evt.getMessageCode(), tunnelAwares.size());
		if (!tunnelAwares.isEmpty())
		{
			TunnelServiceEvent e = new TunnelServiceEvent(evt);
			e.setEventType(evt.getType());
			e.setFqdn(tunnelConfig.get(TunnelParams.TunnelConfig.TUNNEL_HOSTNAME_FQDN.toString()));
			// the text and the code of the message go in one map
			Map<String, String> m = new HashMap<String, String>();
			// One map object collects both text and code, so putting it twice keeps both entries;
			// when both are null the settings carry no message entry.
			if (evt.getMessage() != null)
			{
				m.put(InfoKey.message_value.toString(), evt.getMessage());
				e.getSettings().put(InfoKey.message.toString(), m);
			}
			if (evt.getMessageCode() != null)
			{
				m.put(InfoKey.message_code.toString(), evt.getMessageCode());
				e.getSettings().put(InfoKey.message.toString(), m);
			}
			synchronized (evtLock)
			{
				for (TunnelAware tunnelAware : tunnelAwares)
					tunnelAware.onTunnelServiceEvent(e);
				evtLock.notify();
			}
		}
	}

	public void bindPreferencesService(PreferencesService preferencesService, Map<String, String> props)
	{
		synchronized (evtLock)
		{
			this.preferencesService = preferencesService;
			LOG.debug("PreferencesService is linked to AgentConnector");
			evtLock.notify();
		}
	}

	public void unbindPreferencesService(PreferencesService preferencesService, Map<String, String> props)
	{
		this.preferencesService = null;
		LOG.debug("PreferencesService is unlinked from AgentStarter");
	}

	/**
	 * Binding the publisher, the enroller or ConfigurationAdmin starts a reconnect, since any of
	 * them can be the last dependency connect needs; binding PreferencesService does not.
	 */
	public void bindPublisherService(PublisherService publisherService, Map<String, String> props)
	{
		synchronized (evtLock)
		{
			this.publisherService = publisherService;
			LOG.debug("publisherService is linked to TunnelClient");
			evtLock.notify();
		}
		onTunnelConfigUpdated();
	}

	/**
	 * Unbinding leaves an open connection alone; the next connect then fails checkConfig and
	 * publishes a ConnectionConfigError.
	 */
	public void unbindPublisherService(PublisherService publisherService, Map<String, String> props)
	{
		synchronized (evtLock)
		{
			this.publisherService = null;
			LOG.debug("publisherService is unlinked from TunnelClient");
			evtLock.notify();
		}
	}

	public void bindCertificateEnroller(CertificateEnroller certificateEnroller, Map<String, String> props)
	{
		synchronized (evtLock)
		{
			this.certificateEnroller = certificateEnroller;
			LOG.debug("certificateEnroller is linked to TunnelClient");
			evtLock.notify();
		}
		onTunnelConfigUpdated();
	}

	public void unbindCertificateEnroller(CertificateEnroller certificateEnroller, Map<String, String> props)
	{
		synchronized (evtLock)
		{
			// With the enroller gone, the next connect returns early after a warning, without
			// publishing an event.
			this.certificateEnroller = null;
			LOG.debug("certificateEnroller is unlinked from TunnelClient");
			evtLock.notify();
		}
	}

	public void bindConfigAdmin(ConfigurationAdmin configAdmin, Map<String, String> props)
	{
		synchronized (evtLock)
		{
			this.configAdmin = configAdmin;
			LOG.debug("certificateEnroller is linked to TunnelClient");
			evtLock.notify();
		}
		onTunnelConfigUpdated();
	}

	public void unbindConfigAdmin(ConfigurationAdmin configAdmin, Map<String, String> props)
	{
		synchronized (evtLock)
		{
			this.configAdmin = null;
			LOG.debug("ConfigurationAdmin is unlinked from TunnelClient");
			evtLock.notify();
		}
	}

	public void bindTunnelAware(TunnelAware tunnelAware, Map<String, String> props)
	{
		// props must be non-null; its "type" entry is used only for logging. The set ignores a
		// listener already bound.
		LOG.debug("Binding TunnelAware [{}]", props.get("type"));
		synchronized (evtLock)
		{
			LOG.debug("TunnelAware [{}] is binded", props.get("type"));
			tunnelAwares.add(tunnelAware);
			evtLock.notify();
		}
	}

	public void unbindTunnelAware(TunnelAware tunnelAware, Map<String, String> props)
	{
		synchronized (evtLock)
		{
			tunnelAwares.remove(tunnelAware);
			evtLock.notify();
		}
	}

	/**
	 * Checks only that dependencies are bound and the server keys exist; their values are
	 * validated later in connect. It either returns true or throws.
	 */
	protected boolean checkConfig() throws Exception
	{
		if (publisherService == null)
			throw new IllegalStateException("Publisher service is null");
		if (certificateEnroller == null)
			throw new IllegalStateException("CertificateEnroller is null");
		if (!tunnelConfig.containsKey(TunnelParams.TunnelConfig.TUNNEL_SERVER_NAME.toString()))
			throw new IllegalStateException("Tunnel server name is not defined");
		if (!tunnelConfig.containsKey(TunnelParams.TunnelConfig.TUNNEL_SERVER_PORT.toString()))
			throw new IllegalStateException("Tunnel server port is not defined");
		LOG.info("Tunnel configuration OK");
		return true;
	}

	/**
	 * Called by ConfigurationAdmin; null properties still trigger a reconnect with stored
	 * settings. Each value must be a String or the cast throws ClassCastException, and keys absent
	 * from the new dictionary keep their old values.
	 */
	@Override public void updated(Dictionary properties) throws ConfigurationException
	{
		LOG.debug("Config updated for TunnelService. {}", properties);
		if (properties != null)
		{
			Enumeration propKeyEnum = properties.keys();
			while (propKeyEnum.hasMoreElements())
			{
				String key = (String) propKeyEnum.nextElement();
				LOG.debug("{} = {}", key, properties.get(key));
				tunnelConfig.put(key, (String) properties.get(key));
			}
		}
		onTunnelConfigUpdated();
	}

	/**
	 * Neither setter reconnects; the value is used on the next connect, where a LinkRequestor
	 * answer or the caller's map can overwrite it.
	 */
	public void setTunnelServer(String hostname)
	{
		tunnelConfig.put(TunnelParams.TunnelConfig.TUNNEL_SERVER_NAME.toString(), hostname);
	}

	public void setTunnelPort(int port)
	{
		tunnelConfig.put(TunnelParams.TunnelConfig.TUNNEL_SERVER_PORT.toString(), Integer.toString(port));
	}

	/**
	 * Reenters this instance's monitor when it calls connect, which Java allows. For example
	 * {"link.port": 9000, "link.http.port": 9080} stores LINK_PORT "9000" and LINK_HTTP_PORT
	 * "9080", broadcasts LinkPortOpened, then connects; a Long or String port is rejected.
	 */
	@Override public synchronized void onLoadBalancerUpdate(Map<String, Object> lbProps)
	{
		if (lbProps == null || lbProps.isEmpty())
		{
			LOG.warn("LoadBalancer is updated but no properties has been passed. No reaction!");
			return;
		}
		if (lbProps.containsKey("link.port"))
		{
			Object oLinkPort = lbProps.get("link.port");
			if (oLinkPort instanceof Integer)
			{
				int linkPort = (Integer) oLinkPort;
				tunnelConfig.put(TunnelParams.TunnelConfig.LINK_PORT.toString(), String.valueOf(linkPort));
				LOG.debug("LoadBalancer updates configuration. Reacting on LINK-port: {}", linkPort);
				Object oLinkHttpPort = lbProps.get("link.http.port");
				if (oLinkHttpPort != null && oLinkHttpPort instanceof Integer)
				{
					int linkHttpPort = (Integer) oLinkHttpPort;
					tunnelConfig.put(TunnelParams.TunnelConfig.LINK_HTTP_PORT.toString(),
						String.valueOf(linkHttpPort));
				}
				else
					LOG.warn("Link HTTP port is not specified");
				{
					synchronized (evtLock)
					{
						TunnelServiceEvent e = new TunnelServiceEvent(this);
						e.setEventType(Type.LinkPortOpened);
						e.setFqdn(tunnelConfig.get(TunnelParams.TunnelConfig.TUNNEL_HOSTNAME_FQDN.toString()));
						for (TunnelAware tunnelAware : tunnelAwares)
							tunnelAware.onTunnelServiceEvent(e);
						evtLock.notify();
					}
				}
				// When a session is already live, connect only warns, so new ports apply on the
				// next connection.
				connect(null);
			}
			else
				LOG.warn(
					"LoadBalancer updates configuration, but LINK-port is not an integer: {}. No reaction!",
					oLinkPort);
		}
		else
		{
			LOG.warn("LoadBalancer updates configuration, but LINK-port has not been configured. Tunnel may be closed!");
		}
	}

	public void setLinkRequestor(LinkRequestor linkRequestor)
	{
		this.linkRequestor = linkRequestor;
	}

	public LinkRequestor getLinkRequestor()
	{
		return this.linkRequestor;
	}

	/**
	 * A keystore change rebuilds the connection so the TLS context is recreated from the new
	 * keystore.
	 */
	@Override public void onKeystoreUpdate()
	{
		onTunnelConfigUpdated();
	}

	/**
	 * Returns a TLS context whose key managers come from the enroller's PKCS12 keystore, or null
	 * after logging or broadcasting the failure. With no enroller bound, the platform's default
	 * key managers are used.
	 */
	public SSLContext getSSLContext() {
		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
		} catch (NoSuchAlgorithmException ex) {
			LOG.error("TLS protocol is not defined in the system");
			{
				TunnelServiceEvent e = new TunnelServiceEvent(this);
				e.setCause(ex);
				e.setEventType(Type.ConnectionError);
				e.setFqdn(tunnelConfig.get(TunnelParams.TunnelConfig.TUNNEL_HOSTNAME_FQDN.toString()));
				Map<String, String> m = new HashMap<String, String>();
				m.put(InfoKey.message_code.toString(), "tunnel.error.TLS.isUndefined");
				e.getSettings().put(InfoKey.message.toString(), m);
				synchronized (evtLock) {
					for (TunnelAware tunnelAware : tunnelAwares)
						tunnelAware.onTunnelServiceEvent(e);
					evtLock.notify();
				}
			}
			return null;
		}

		KeyManager [] keyManagers = null;
		if (certificateEnroller != null) {
			try	{
				KeystoreMetaData kmd = certificateEnroller.getKeystoreMetaData();
				// The FQDN is stored before the keystore is parsed, and events built later read it
				// from tunnelConfig; events raised before the first successful call carry whatever
				// value was there, possibly none.
				tunnelConfig.put(TunnelParams.TunnelConfig.TUNNEL_HOSTNAME_FQDN.toString(), kmd.getFqdn());
				KeyStore p12 = KeyStore.getInstance("PKCS12");
				ByteArrayInputStream bis = new ByteArrayInputStream(kmd.getKeystoreBytes());
				p12.load(bis, null);

				// SunX509 is the JDK's own algorithm name; a runtime without it throws here and
				// the method returns null like any other keystore failure.
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				kmf.init(p12, "".toCharArray());

				keyManagers = kmf.getKeyManagers();
			} catch (Exception e) {
				if (LOG.isTraceEnabled())
					LOG.warn("Failed to get keymanager for creating SSL connection", e);
				else
					LOG.debug("Failed to get keymanager for creating SSL connection: {}", e.getMessage());
				return null;
			}
		}
		try {
			// The null trust managers and random source make the context use the platform's
			// default trust store and SecureRandom.
			sslContext.init(keyManagers, null, null);
		} catch (KeyManagementException e) {
			LOG.error("Failed to initialized TLS context");
			LOG.debug("Reason:", e);
			return null;
		}
		return sslContext;
	}

}
