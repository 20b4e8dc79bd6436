/*
 * Stand-in for the tunnel server and its dispatcher, written from the agent's side of the
 * protocol: TLS with the agent's certificate (USERAUTH_SUCCESS, or USERAUTH_FAILURE to an agent
 * without one, whose messages it ignores), forwarding confirmed with
 * PortForwardingResponse and the switch to plaintext, PONG to each PING, and each connection that
 * arrives at a public port relayed into the tunnel as a slot of that port's service. A service the
 * agent asks for that has no public port yet gets one (the port it asks for, or any free one) until
 * it cancels it. The dispatcher names this server in a LinkServersList. Each step is printed on
 * standard output.
 * Usage: java -jar tunnel-server.jar <tunnel port> <dispatcher port> <service>=<public port>...
 * It writes its certificate into the trust store truststore.p12 (password "changeit") in the
 * working directory, beside the certificates already there.
 */
package standin.tunnel;

import com.e1c.link.common.TunnelProtocol.Header;
import com.e1c.link.common.TunnelProtocol.HeaderType;
import com.e1c.link.common.TunnelProtocol.Message;
import com.e1c.link.common.codec.TunnelProtocolCodecFactory;
import com.e1c.link.messages.xml.LinkServersList;
import com.e1c.link.messages.xml.PortForwardingRequest;
import com.e1c.link.messages.xml.PortForwardingResponse;
import com.e1c.link.messages.xml.PortMappingInfo;

import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.JAXBContext;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class TunnelServer {

	/** The tunnel of the agent that is connected; one agent at a time */
	static volatile IoSession tunnel;
	/** Public connections by slot id */
	static final Map<Long, IoSession> SLOTS = new ConcurrentHashMap<Long, IoSession>();
	static final AtomicLong SLOT_IDS = new AtomicLong();
	/** Acceptors of the public ports by service */
	static final Map<Integer, NioSocketAcceptor> ACCEPTORS = new ConcurrentHashMap<Integer, NioSocketAcceptor>();
	/** The services that the agent asked for */
	static final java.util.Set<Integer> EXTRA = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		int tunnelPort = Integer.parseInt(args[0]);
		int dispatcherPort = Integer.parseInt(args[1]);
		for (int i = 2; i < args.length; i++) {
			String[] pair = args[i].split("=");
			open(Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
		}
		JAXBContext xml = JAXBContext.newInstance(PortForwardingRequest.class, PortForwardingResponse.class,
				LinkServersList.class);

		SslFilter tls = new SslFilter(serverContext());
		tls.setWantClientAuth(true);
		// TLS 1.2: the agent's MINA 2.0 stalls on a TLS 1.3 session ticket read with a record
		tls.setEnabledProtocols(new String[] { "TLSv1.2" });
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		acceptor.setReuseAddress(true);
		acceptor.getFilterChain().addLast("tls", tls);
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TunnelProtocolCodecFactory()));
		acceptor.setHandler(new IoHandlerAdapter() {
			@Override
			public void sessionCreated(IoSession session) {
				// the handler is told when TLS is up, to look for the agent's certificate
				session.setAttribute(SslFilter.USE_NOTIFICATION);
			}

			@Override
			public void sessionOpened(IoSession session) {
				System.out.println("session " + session.getId() + " opened");
			}

			@Override
			public void messageReceived(IoSession session, Object received) throws Exception {
				if (received == SslFilter.SESSION_SECURED) {
					authenticate(session);
					return;
				}
				if (!(received instanceof Message)) {
					return;
				}
				Message msg = (Message) received;
				if (!session.containsAttribute("authenticated")) {
					System.out.println("session " + session.getId() + " not authenticated: "
							+ msg.getHeader().getHeaderType() + " refused");
					return;
				}
				switch (msg.getHeader().getHeaderType()) {
				case FORWARD_TCPIP_REQUEST: {
					PortForwardingRequest request = (PortForwardingRequest) xml.createUnmarshaller()
							.unmarshal(new StringReader(msg.getBody().getString(StandardCharsets.UTF_8.newDecoder())));
					PortForwardingResponse response = new PortForwardingResponse();
					for (PortMappingInfo mapping : request.getPortMapping()) {
						NioSocketAcceptor publicAcceptor = ACCEPTORS.get(mapping.getService());
						if (publicAcceptor == null) {
							try {
								publicAcceptor = open(mapping.getService(), Math.max(mapping.getServerPort(), 0));
								EXTRA.add(mapping.getService());
							} catch (java.io.IOException e) {
								System.out.println("service " + mapping.getService() + " refused: " + e.getMessage());
								continue;
							}
						}
						int port = publicAcceptor.getLocalAddress().getPort();
						response.add(mapping.getHostname(), mapping.getService(), port, null);
						System.out.println("forward " + mapping.getService() + " " + mapping.getHostname() + " on " + port);
					}
					response.setServerHost("127.0.0.1");
					StringWriter text = new StringWriter();
					xml.createMarshaller().marshal(response, text);
					session.write(message(HeaderType.FORWARD_TCPIP_SUCCESS, text.toString()));
					break;
				}
				case FORWARD_TCPIP_CANCEL: {
					PortForwardingRequest request = (PortForwardingRequest) xml.createUnmarshaller()
							.unmarshal(new StringReader(msg.getBody().getString(StandardCharsets.UTF_8.newDecoder())));
					for (PortMappingInfo mapping : request.getPortMapping()) {
						if (EXTRA.remove(mapping.getService())) {
							ACCEPTORS.remove(mapping.getService()).dispose();
						}
						System.out.println("cancel " + mapping.getService());
					}
					break;
				}
				case PING:
					session.write(message(HeaderType.PONG, null));
					System.out.println("pong " + session.getId());
					break;
				case SLOT_DATA: {
					IoSession slot = SLOTS.get(msg.getHeader().getInfo().getLong());
					if (slot != null) {
						IoBuffer copy = IoBuffer.allocate(msg.getBody().remaining()).put(msg.getBody()).flip();
						slot.write(copy);
					}
					break;
				}
				case SLOT_CLOSE: {
					IoSession slot = SLOTS.remove(msg.getHeader().getInfo().getLong());
					if (slot != null) {
						slot.close(false);
					}
					break;
				}
				default:
				}
			}
		});
		acceptor.bind(new InetSocketAddress("127.0.0.1", tunnelPort));

		com.sun.net.httpserver.HttpServer dispatcher = com.sun.net.httpserver.HttpServer
				.create(new InetSocketAddress("127.0.0.1", dispatcherPort), 0);
		dispatcher.createContext("/dispatcher", exchange -> {
			System.out.println("dispatcher asked");
			LinkServersList servers = new LinkServersList();
			servers.getServers().add("127.0.0.1:" + tunnelPort);
			servers.setTargetServer("127.0.0.1:" + tunnelPort);
			StringWriter text = new StringWriter();
			try {
				xml.createMarshaller().marshal(servers, text);
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
			byte[] answer = text.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/xml");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		dispatcher.start();
		System.out.println("Tunnel stand-in on 127.0.0.1:" + tunnelPort + ", dispatcher on " + dispatcherPort);
	}

	/** Opens the public port of a service (0: any free one) */
	static NioSocketAcceptor open(final int service, int port) throws java.io.IOException {
		NioSocketAcceptor publicAcceptor = new NioSocketAcceptor();
		publicAcceptor.setReuseAddress(true);
		publicAcceptor.setHandler(new IoHandlerAdapter() {
			@Override
			public void sessionOpened(IoSession session) {
				long id = SLOT_IDS.incrementAndGet();
				session.setAttribute("slot", id);
				SLOTS.put(id, session);
				System.out.println("slot " + id + " of service " + service);
			}

			@Override
			public void messageReceived(IoSession session, Object received) {
				IoBuffer data = (IoBuffer) received;
				IoBuffer info = IoBuffer.allocate(12).putLong((Long) session.getAttribute("slot")).putInt(service)
						.flip();
				IoBuffer body = IoBuffer.allocate(data.remaining()).put(data).flip();
				tunnel.write(new Message(new Header(HeaderType.SLOT_DATA, info), body));
			}

			@Override
			public void sessionClosed(IoSession session) {
				Long id = (Long) session.getAttribute("slot");
				if (SLOTS.remove(id) != null && tunnel != null) {
					IoBuffer info = IoBuffer.allocate(8).putLong(id).flip();
					tunnel.write(new Message(new Header(HeaderType.SLOT_CLOSE, info), null));
				}
			}
		});
		publicAcceptor.bind(new InetSocketAddress("127.0.0.1", port));
		ACCEPTORS.put(service, publicAcceptor);
		return publicAcceptor;
	}

	/** USERAUTH_SUCCESS to an agent that shows a certificate, USERAUTH_FAILURE to one without */
	static void authenticate(IoSession session) {
		try {
			X509Certificate cert = (X509Certificate) ((SSLSession) session.getAttribute(SslFilter.SSL_SESSION))
					.getPeerCertificates()[0];
			session.setAttribute("authenticated");
			tunnel = session;
			SLOT_IDS.set(0);
			System.out.println("session " + session.getId() + " authenticated as " + cert.getSubjectX500Principal());
			session.write(message(HeaderType.USERAUTH_SUCCESS, "authenticated"));
		} catch (SSLPeerUnverifiedException e) {
			System.out.println("session " + session.getId() + " without a certificate");
			session.write(message(HeaderType.USERAUTH_FAILURE, "a certificate is required"));
		}
	}

	static Message message(HeaderType type, String text) {
		IoBuffer info = IoBuffer.allocate(type.getInfoSize());
		info.limit(type.getInfoSize());
		IoBuffer body = text == null ? null : IoBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
		return new Message(new Header(type, info), body);
	}

	/** A key and self-signed certificate of this server; its trust store goes to truststore.p12 */
	static SSLContext serverContext() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		Date now = new Date();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000L),
				new Date(now.getTime() + 365L * 24 * 3600 * 1000), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("server", keys.getPrivate(), password, new X509Certificate[] { cert });
		// the trust store keeps what others put there, such as the PKI stand-in's CA
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		java.io.File trusted = new java.io.File("truststore.p12");
		try (java.io.InputStream in = trusted.exists() ? new java.io.FileInputStream(trusted) : null) {
			trustStore.load(in, in == null ? null : password);
		}
		trustStore.setCertificateEntry("tunnel", cert);
		try (FileOutputStream out = new FileOutputStream("truststore.p12")) {
			trustStore.store(out, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// the agent's certificate is taken as it comes
		context.init(keyManagers.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return context;
	}
}
