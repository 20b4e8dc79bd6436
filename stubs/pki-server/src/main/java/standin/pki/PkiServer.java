/*
 * Stand-in for the PKI service that the agent enrols its certificate from: a SCEP CA on jscep's
 * server side, the login that precedes enrolment (form or basic), and the listing of the hosts of
 * a service account. Accounts, PINs and hosts are read from a plain data file. A new CA is made at
 * each start and written into the trust store truststore.p12 (password "changeit") in the working
 * directory, beside the certificates already there.
 * Usage: java -jar pki-server.jar [port] [accounts file]
 */
package standin.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jscep.server.ScepServlet;
import org.jscep.transaction.FailInfo;
import org.jscep.transaction.OperationFailureException;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capability;

public class PkiServer {

	/** A service account of the data file */
	static final class Account {
		final String name;
		final String password;
		final String pin;
		final Set<String> hosts = Collections.synchronizedSet(new LinkedHashSet<String>());

		Account(String[] fields) {
			name = fields[0].trim();
			password = fields[1];
			pin = fields[2].trim();
			if (fields.length > 3 && !fields[3].trim().isEmpty()) {
				hosts.addAll(Arrays.asList(fields[3].trim().split("\\s*,\\s*")));
			}
		}
	}

	static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<String, Account>();
	/** The account of the request being served */
	static final ThreadLocal<Account> CURRENT = new ThreadLocal<Account>();

	static KeyPair caKeys;
	static X509Certificate caCert;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
		for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/pki-server/accounts.txt"),
				StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				Account account = new Account(line.split(";", -1));
				ACCOUNTS.put(account.name, account);
			}
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		caKeys = generator.generateKeyPair();
		caCert = issue(new X500Name("CN=Link stand-in CA"), caKeys.getPublic(), true);
		// the agent enrols only from a CA of its trust store: the CA joins truststore.p12
		char[] password = "changeit".toCharArray();
		java.security.KeyStore trustStore = java.security.KeyStore.getInstance("PKCS12");
		java.io.File trusted = new java.io.File("truststore.p12");
		try (java.io.InputStream in = trusted.exists() ? new java.io.FileInputStream(trusted) : null) {
			trustStore.load(in, in == null ? null : password);
		}
		trustStore.setCertificateEntry("pki", caCert);
		try (java.io.OutputStream out = new java.io.FileOutputStream(trusted)) {
			trustStore.store(out, password);
		}

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new Login()), "/login");
		context.addServlet(new ServletHolder(new Hosts()), "/hosts");
		context.addServlet(new ServletHolder(new Ca()), "/scep/*");
		context.addFilter(new FilterHolder(new Auth()), "/scep/*", EnumSet.of(DispatcherType.REQUEST));
		Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", port));
		server.setHandler(context);
		server.start();
		System.out.println("PKI stand-in on http://127.0.0.1:" + port);
		server.join();
	}

	static X509Certificate issue(X500Name subject, java.security.PublicKey key, boolean ca) throws Exception {
		Date now = new Date();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
				ca ? subject : new X500Name(caCert.getSubjectX500Principal().getName()),
				BigInteger.valueOf(System.nanoTime()), new Date(now.getTime() - 60000L),
				new Date(now.getTime() + 365L * 24 * 3600 * 1000), subject, key);
		if (ca) {
			builder.addExtension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true,
					new org.bouncycastle.asn1.x509.BasicConstraints(true));
		}
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	/** The account of a session of the form login, or of basic auth */
	static Account authenticated(HttpServletRequest request) {
		Object account = request.getSession(true).getAttribute("account");
		if (account != null) {
			return (Account) account;
		}
		return basic(request);
	}

	/** The account of the basic-auth header of a request, or null */
	static Account basic(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		if (header != null && header.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			return login(pair[0], pair.length > 1 ? pair[1] : "");
		}
		return null;
	}

	/** The account of a login and password, or of a PIN, which comes without a password */
	static Account login(String login, String password) {
		for (Account account : ACCOUNTS.values()) {
			if (account.name.equals(login) && !account.password.isEmpty() && account.password.equals(password)) {
				return account;
			}
			if (!account.pin.isEmpty() && account.pin.equals(login) && (password == null || password.isEmpty())) {
				return account;
			}
		}
		return null;
	}

	/** SCEP is served to a logged-in account alone */
	static final class Auth implements javax.servlet.Filter {
		@Override
		public void init(javax.servlet.FilterConfig config) {
		}

		@Override
		public void doFilter(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response,
				javax.servlet.FilterChain chain) throws IOException, javax.servlet.ServletException {
			Account account = authenticated((HttpServletRequest) request);
			if (account == null) {
				((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"PKI\"");
				((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			CURRENT.set(account);
			try {
				chain.doFilter(request, response);
			} finally {
				CURRENT.remove();
			}
		}

		@Override
		public void destroy() {
		}
	}

	/** The form login: username and password, or the PIN */
	static final class Login extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String pin = request.getParameter("PIN");
			Account account = pin != null ? login(pin, null)
					: login(String.valueOf(request.getParameter("username")), request.getParameter("password"));
			if (account == null) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			request.getSession(true).setAttribute("account", account);
			response.getWriter().write("OK");
		}
	}

	/** The hosts of the account, after a basic-auth challenge */
	static final class Hosts extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			Account account = basic(request);
			if (account == null) {
				response.setHeader("WWW-Authenticate", "Basic realm=\"PKI\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><userInfo><username>")
					.append(account.name).append("</username><hosts>");
			for (String host : new ArrayList<String>(account.hosts)) {
				xml.append("<host>").append(host).append("</host>");
			}
			response.setContentType("application/xml;charset=UTF-8");
			response.getWriter().write(xml.append("</hosts></userInfo>").toString());
		}
	}

	/** The SCEP CA: a host is issued to the account that holds it, or that takes it new */
	static final class Ca extends ScepServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected Set<Capability> doCapabilities(String identifier) {
			// The capabilities are fixed and name no POST, so a jscep client sends its
			// PKIOperation by GET.
			return EnumSet.of(Capability.SHA_256, Capability.AES);
		}

		@Override
		protected List<X509Certificate> doGetCaCertificate(String identifier) {
			return Collections.singletonList(caCert);
		}

		@Override
		protected List<X509Certificate> getNextCaCertificate(String identifier) {
			return Collections.emptyList();
		}

		/**
		 * GetCert, GetCertInitial and GetNextCACert answer here with no certificates, and GetCRL
		 * with null. SCEP defines these to return the requested certificate, the certificate of a
		 * pending request, the next CA certificate and the CRL.
		 */
		@Override
		protected List<X509Certificate> doGetCert(X500Name issuer, BigInteger serial) {
			return Collections.emptyList();
		}

		@Override
		protected List<X509Certificate> doGetCertInitial(X500Name issuer, X500Name subject, TransactionId id) {
			return Collections.emptyList();
		}

		@Override
		protected java.security.cert.X509CRL doGetCrl(X500Name issuer, BigInteger serial) {
			return null;
		}

		@Override
		protected List<X509Certificate> doEnrol(PKCS10CertificationRequest csr, X509Certificate sender,
				TransactionId id) throws Exception {
			Account account = CURRENT.get();
			String fqdn = csr.getSubject().toString().replaceFirst("^CN=", "");
			synchronized (ACCOUNTS) {
				if (!account.hosts.contains(fqdn)) {
					for (Account other : ACCOUNTS.values()) {
						if (other.hosts.contains(fqdn)) {
							throw new OperationFailureException(FailInfo.badCertId);
						}
					}
					account.hosts.add(fqdn);
				}
			}
			X509Certificate issued = issue(csr.getSubject(),
					new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest(csr).getPublicKey(), false);
			return Arrays.asList(issued, caCert);
		}

		@Override
		protected PrivateKey getRecipientKey() {
			return caKeys.getPrivate();
		}

		@Override
		protected X509Certificate getRecipient() {
			return caCert;
		}

		@Override
		protected PrivateKey getSignerKey() {
			return caKeys.getPrivate();
		}

		@Override
		protected X509Certificate getSigner() {
			return caCert;
		}

		@Override
		protected X509Certificate[] getSignerCertificateChain() {
			return new X509Certificate[] { caCert };
		}
	}
}
