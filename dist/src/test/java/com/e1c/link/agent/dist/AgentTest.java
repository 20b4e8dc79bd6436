/*
 * Integration tests for the packaged agent, run in name order with one shared agent, so later
 * tests rely on what earlier ones leave behind. Class setup runs a first agent that stores tunnel
 * settings, a publication and a self-signed keystore, then stops it. It waits for that agent's
 * console port and web servers to go, starts the PKI and tunnel server processes, and starts a
 * second agent whose tray, console, nginx and tunnel the tests drive through reflection. For
 * example, the basic-auth user saved in m is the one served() sends, and the certificate enrolled
 * last in w is the one x, xa and y expect. The z test stops the framework itself, so stop() skips
 * the agent when it is no longer active.
 */
package com.e1c.link.agent.dist;

import static com.e1c.link.agent.dist.Agent.call;
import static com.e1c.link.agent.dist.Agent.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.security.KeyPair;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Bundle;

/**
 * The agent started from dist under a display with a tray: its wiring and its tray jobs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentTest {

	/**
	 * The second agent, started at the end of start() and shared by every test; z stops its
	 * framework through the Exit menu item.
	 */
	private static Agent agent;
	/**
	 * The GUI service object; tests read its trayIcon, popup, startTunnelCheckBox and
	 * guiInitialized fields reflectively.
	 */
	private static Object gui;

	/**
	 * PKI server process listening on 9090 with the accounts file; destroyed in stop().
	 */
	private static Process pki;
	/**
	 * Body of /ROOT from the first run, taken before any keystore existed; q checks its links
	 * there have an empty host.
	 */
	private static String rootBeforeCertificate;
	/**
	 * Reassigned by each startTunnelServer() call, so after tg restarts the server, stop()
	 * destroys the newest process.
	 */
	private static Process tunnelServer;

	@BeforeClass
	public static void start() throws Exception {
		// The ProcessBuilder redirects below write into this directory; start() fails if the
		// target file's directory is missing.
		new File("log").mkdirs();
		// Error output is merged into standard output so one log holds everything the PKI server
		// prints.
		pki = new ProcessBuilder("java", "-jar", "../../../stubs/pki-server/target/pki-server.jar", "9090",
				"../../../stubs/pki-server/accounts.txt").redirectErrorStream(true)
				.redirectOutput(new File("log/pki-server.log")).start();
		// a first run stores the tunnel settings and a keystore, as a user would have done
		Agent first = new Agent(new File("."), true);
		// The value "45" is checked in b on the second agent, showing that stored settings outlive
		// the restart.
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("TUNNEL_IDLE_TIMEOUT", "45");
		call(first.service("com.e1c.link.agent.starter.ConnectorService", null), "setTunnelConfig", settings);
		// published before any certificate, so with no FQDN yet
		new File("/tmp/agent-test-bases/kept").mkdirs();
		// Added while only the first agent runs and before a keystore exists, so its link on the
		// root page has no host name; q later expects it restored in the second run.
		call(first.service("com.e1c.link.agent.api.PublisherService", null), "addPublication", "Kept", "kept", null,
				"File=\"/tmp/agent-test-bases/kept\";", "8.3.10.2580", null, false, false);
		// The /ROOT request below needs the console deployed, so this waits for it first.
		awaitConsole();
		rootBeforeCertificate = new Console().get("/ROOT").body;
		// The enroller builds a key pair and a self-signed certificate for CN=agent.example.test,
		// then stores it as a PKCS12 keystore with an empty password; registered() expects the
		// tunnel server to log this name for port 443.
		Object enroller = first.service("com.e1c.link.agent.api.CertificateEnroller", null);
		KeyPair keyPair = (KeyPair) call(enroller, "createKeyPair");
		X509Certificate cert = (X509Certificate) call(enroller, "createSelfSignedCertificate",
				new X500Principal("CN=agent.example.test"), keyPair, null, null);
		call(enroller, "setKeystore", call(enroller, "createPKCS12Keystore", Collections.singletonList(cert), keyPair, ""));
		// If APPDATA is unset, the null parent makes File take the child path alone, relative to
		// the working directory.
		File ibases = new File(System.getenv("APPDATA"), "1C/1CEStart/ibases.v8i");
		ibases.getParentFile().mkdirs();
		// One database entry in UTF-8 with CRLF line endings; u checks that its name appears on
		// the /1c page.
		java.nio.file.Files.write(ibases.toPath(), "[Склад]\r\nConnect=File=\"/tmp/agent-test-bases/store\";\r\n".getBytes("UTF-8"));
		// Stopping frees the console port and ends the web servers, but not at once, hence the two
		// waits below.
		first.stop();
		// the console's port is free again once Jetty has let it go
		for (int i = 0; i < 300; i++) {
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", 8181)) {
				Thread.sleep(100);
			} catch (java.io.IOException free) {
				break;
			}
		}
		// and the first run's web servers have ended, so that the second finds their ports free
		for (int i = 0; i < 300 && ProcessHandle.allProcesses()
				.anyMatch(p -> p.info().command().orElse("").matches(".*/(nginx|apache2)")); i++) {
			Thread.sleep(100);
		}
		// the tunnel server's stand-in, trusted as its README command has it
		new File("log/tunnel-server.log").delete();
		startTunnelServer();
		// Its first line gives the tunnel port 9443 and the dispatcher port 9080 that ba expects
		// the agent to learn.
		assertTrue(tunnelSays(0, "Tunnel stand-in on 127.0.0.1:9443, dispatcher on 9080"));
		// Set before the second agent starts, for code in this JVM that reads the default trust
		// store properties; w swaps it temporarily to make enrolment fail.
		System.setProperty("javax.net.ssl.trustStore", new File("truststore.p12").getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

		// Built from the same directory, so it loads what the first run stored.
		agent = new Agent(new File("."), false);
		gui = agent.service("com.e1c.link.agent.api.GUIService", null);
		// Up to 600 tries of 100 ms, 60 s, for the tray to finish building before any test reads
		// its menu.
		for (int i = 0; i < 600 && !(Boolean) field(gui, "guiInitialized"); i++) {
			Thread.sleep(100);
		}
		awaitConsole();
	}

	/** Pax Web deploys the console in the background */
	private static void awaitConsole() throws Exception {
		// Up to 1200 tries of 100 ms, 120 s; a 401 from /login means the console is deployed. It
		// returns silently on timeout and leaves the failure to the next request.
		for (int i = 0; i < 1200 && new Console().get("/login").status != 401; i++) {
			Thread.sleep(100);
		}
	}

	private static void startTunnelServer() throws Exception {
		// Listens for tunnels on 9443 with the dispatcher on 9080, and publishes local 443 on 9444
		// and 80 on 9445, the ports that registered(), keptThroughTheTunnel and tc use. Output is
		// appended, so one log spans restarts and callers compare against a line mark.
		tunnelServer = new ProcessBuilder("java", "-jar", "../../../stubs/tunnel-server/target/tunnel-server.jar", "9443",
				"9080", "443=9444", "80=9445").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("log/tunnel-server.log"))).start();
	}

	/** Whether the condition holds within the seconds given */
	private static boolean eventually(int seconds, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Checks every 100 ms, seconds × 10 times, so eventually(30, ...) checks up to 300 times;
		// an exception from the condition propagates instead of counting as false.
		for (int i = 0; i < seconds * 10; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	private static java.util.List<String> tunnelLines() throws Exception {
		// Re-reads the whole log on every call, so each poll sees lines written since the last
		// one.
		return java.nio.file.Files.readAllLines(new File("log/tunnel-server.log").toPath());
	}

	/** Whether the tunnel server's stand-in prints this line, after the first lines given, within a minute */
	private static boolean tunnelSays(int after, String line) throws Exception {
		// Math.min clamps the mark, so a mark past the current end yields an empty tail instead of
		// an exception. Lines must match exactly, since List.contains compares whole lines.
		return eventually(60, () -> {
			java.util.List<String> lines = tunnelLines();
			return lines.subList(Math.min(after, lines.size()), lines.size()).contains(line);
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		// z may already have stopped the framework through Exit, and stopping again is skipped
		// then.
		if (agent != null && agent.framework.getState() == Bundle.ACTIVE) {
			agent.stop();
		}
		pki.destroy();
		tunnelServer.destroy();
		// the browser that Open console started
		ProcessHandle.allProcesses().filter(p -> p.info().command().orElse("").contains("chromium"))
				.forEach(ProcessHandle::destroyForcibly);
	}

	@Test
	public void a_everyPartIsStartedAndWired() throws Exception {
		for (Bundle b : agent.context().getBundles()) {
			// Fragments, which carry a Fragment-Host header, can only be RESOLVED in OSGi; every
			// other bundle must be ACTIVE.
			int expected = b.getHeaders().get("Fragment-Host") == null ? Bundle.ACTIVE : Bundle.RESOLVED;
			assertEquals(b.getSymbolicName(), expected, b.getState());
		}
		for (String blueprint : new String[] { "starter", "tunnel", "pki", "publishing" }) {
			// Looks up the BlueprintContainer registered for each of the four bundles by its
			// symbolic-name property.
			agent.reference("org.osgi.service.blueprint.container.BlueprintContainer",
					"(osgi.blueprint.container.symbolicname=com.e1c.link.agent." + blueprint + ")");
		}
		for (String type : new String[] { "connector", "gui", "linkManager" }) {
			// One TunnelAware registration for each of the three type values; 179 expects the
			// client to hold exactly these three.
			agent.reference("com.e1c.link.agent.api.TunnelAware", "(type=" + type + ")");
		}
		Object tunnelClient = agent.service("com.e1c.link.agent.api.TunnelService", null);
		// assertSame proves one object serves as the tunnel service, the ManagedService for pid
		// Tunnel and the LoadBalancerAware.
		assertSame(tunnelClient, agent.service("org.osgi.service.cm.ManagedService", "(service.pid=Tunnel)"));
		assertSame(tunnelClient, agent.service("com.e1c.link.agent.api.LoadBalancerAware", null));
		Object publisher = agent.service("com.e1c.link.agent.api.PublisherService", null);
		// Likewise the publisher is also the ManagedService for pid WebServers.
		assertSame(publisher, agent.service("org.osgi.service.cm.ManagedService", "(service.pid=WebServers)"));
		agent.reference("com.e1c.link.agent.api.KeystoreAware", "(objectClass=com.e1c.link.agent.api.PublisherService)");
		agent.reference("com.e1c.link.agent.starter.ConnectorService", null);
		agent.reference("com.e1c.link.agent.api.CommonPreferencesService", null);
		// 8181 is the port that the setup polls while the console deploys and that g's redirect
		// names.
		assertEquals("8181", agent.reference("org.osgi.service.http.HttpService", null)
				.getProperty("org.osgi.service.http.port"));

		assertEquals(3, ((Collection<?>) field(tunnelClient, "tunnelAwares")).size());
		// Each name is a field of the tunnel client that must have been injected with a non-null
		// value.
		for (String bound : new String[] { "publisherService", "certificateEnroller", "configAdmin", "preferencesService" }) {
			assertNotNull(bound, field(tunnelClient, bound));
		}
		for (String bound : new String[] { "certEnroller", "configAdmin", "preferencesService" }) {
			assertNotNull(bound, field(publisher, bound));
		}
		assertNotNull(field(gui, "tunnelService"));
		// The tray's tunnel item is enabled only once an enroller is present.
		assertTrue("the tunnel item follows the enroller", ((CheckboxMenuItem) field(gui, "startTunnelCheckBox")).isEnabled());
	}

	@Test
	public void b_connectorHandsTheStoredSettingsToTheTunnel() throws Exception {
		Object tunnelClient = agent.service("com.e1c.link.agent.api.TunnelService", null);
		Map<?, ?> config = (Map<?, ?>) field(tunnelClient, "tunnelConfig");
		// The map is re-read on each try because the client may replace the field with a new map;
		// up to 30 s.
		for (int i = 0; i < 300 && !"45".equals(config.get("TUNNEL_IDLE_TIMEOUT")); i++) {
			Thread.sleep(100);
			config = (Map<?, ?>) field(tunnelClient, "tunnelConfig");
		}
		assertEquals("45", config.get("TUNNEL_IDLE_TIMEOUT"));
	}

	@Test
	public void ba_tunnelServerIsFoundThroughTheDispatcher() throws Exception {
		// The agent asked the dispatcher for a server, and 205–206 show it took the host and port
		// from the answer.
		assertTrue(tunnelSays(0, "dispatcher asked"));
		Map<?, ?> config = (Map<?, ?>) field(agent.service("com.e1c.link.agent.api.TunnelService", null), "tunnelConfig");
		assertEquals("127.0.0.1", config.get("TUNNEL_SERVER_NAME"));
		assertEquals("9443", config.get("TUNNEL_SERVER_PORT"));
	}

	/** The tunnel is up, and the tray says so, once the stand-in has registered it */
	private static boolean registered(int after) throws Exception {
		// Needs both the server's log line for port 443 with the certificate's name after the
		// mark, and within 30 s a connected client with the tray showing exactly the TUNNEL_OPENED
		// image; the image is compared by identity.
		Object tunnelClient = agent.service("com.e1c.link.agent.api.TunnelService", null);
		TrayIcon trayIcon = (TrayIcon) field(gui, "trayIcon");
		return tunnelSays(after, "forward 443 agent.example.test on 9444") && eventually(30,
				() -> (Boolean) call(tunnelClient, "isConnected") && trayIcon.getImage() == icon("TUNNEL_OPENED"));
	}

	@Test
	public void bb_tunnelConnectsRegistersAndTheTrayFollows() throws Exception {
		// Port 80 is forwarded with no host name, unlike 443, which carries the certificate's
		// name.
		assertTrue(tunnelSays(0, "forward 80 null on 9445"));
		assertTrue(registered(0));
		assertTrue(((CheckboxMenuItem) field(gui, "startTunnelCheckBox")).getState());
	}

	private static MenuItem item(String name) throws Exception {
		// Calls the static GUIUtils.getAllNamedMenuItems on the tray's popup menu through the
		// starter bundle's class loader; its keys are names such as tray.menu.exit.
		@SuppressWarnings("unchecked")
		Map<String, Object> items = (Map<String, Object>) agent.type("com.e1c.link.agent.starter",
				"com.e1c.link.agent.starter.gui.GUIUtils").getMethod("getAllNamedMenuItems", java.awt.Menu.class)
				.invoke(null, field(gui, "popup"));
		return (MenuItem) items.get(name);
	}

	private static void choose(String language) throws Exception {
		// Toggles the item as a click would and then notifies its listeners directly, always with
		// SELECTED, even when the toggle unchecked it.
		CheckboxMenuItem item = (CheckboxMenuItem) item("tray.menu.i18n." + language);
		item.setState(!item.getState());
		for (ItemListener l : item.getItemListeners()) {
			l.itemStateChanged(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
		}
	}

	@Test
	public void c_languageSwitchesTheMenu() throws Exception {
		// Switching to English relabels Exit, and switching to Russian relabels it again.
		choose("eng");
		assertEquals("Exit", item("tray.menu.exit").getLabel());
		choose("rus");
		assertEquals("Выход", item("tray.menu.exit").getLabel());
		assertTrue(((CheckboxMenuItem) item("tray.menu.i18n.rus")).getState());
		// choosing the checked language again keeps it checked
		choose("rus");
		assertTrue(((CheckboxMenuItem) item("tray.menu.i18n.rus")).getState());
		assertEquals(false, ((CheckboxMenuItem) item("tray.menu.i18n.eng")).getState());
		// Ends on English.
		choose("eng");
	}

	@Test
	public void d_aboutShowsTheBuildVersion() throws Exception {
		final MenuItem about = item("tray.menu.about");
		// The listeners run on their own thread, so the test thread stays free to look for the
		// dialog; the About dialog is found by polling every showing window for a JDialog, up to
		// 30 s.
		new Thread(() -> {
			for (ActionListener l : about.getActionListeners()) {
				l.actionPerformed(new ActionEvent(about, ActionEvent.ACTION_PERFORMED, "about"));
			}
		}).start();
		JDialog dialog = null;
		for (int i = 0; i < 300 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					dialog = (JDialog) w;
				}
			}
		}
		assertNotNull("no About dialog", dialog);
		// The dialog's first content component is taken as the JOptionPane, whose message must
		// carry the version.
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		// BuildVersion is loaded through the common bundle and called statically.
		String version = (String) agent.type("com.e1c.link.agent.common", "com.e1c.link.agent.common.BuildVersion")
				.getMethod("getBuildVersion").invoke(null);
		assertEquals("1.0.0", version);
		assertTrue(String.valueOf(pane.getMessage()), String.valueOf(pane.getMessage()).contains("Version 1.0.0"));
		dialog.dispose();
	}

	private static void networkEvent(Object tunnelClient, String type) throws Exception {
		// Builds a MINA DummySession, wraps it in a NetworkEvent through its first constructor,
		// sets the type by enum name and hands it to onNetworkEvent, so the tunnel's handler runs
		// without a real connection.
		Object session = agent.type("org.apache.mina.core", "org.apache.mina.core.session.DummySession").newInstance();
		Class<?> eventType = agent.type("com.e1c.link.agent.agent", "com.e1c.link.agent.api.tunnel.NetworkEvent");
		Object event = eventType.getConstructors()[0].newInstance(session);
		Class<?> types = agent.type("com.e1c.link.agent.agent", "com.e1c.link.agent.api.tunnel.TunnelServiceEvent$Type");
		call(event, "setType", types.getMethod("valueOf", String.class).invoke(null, type));
		call(tunnelClient, "onNetworkEvent", event);
	}

	private static Object icon(String name) throws Exception {
		// Finds the StatusIcon constant by name and returns its image, which the tests compare by
		// identity with the tray's current image.
		Class<?> icons = agent.type("com.e1c.link.agent.starter", "com.e1c.link.agent.starter.gui.AgentGui$StatusIcon");
		return call(icons.getMethod("valueOf", String.class).invoke(null, name), "getImage");
	}

	@Test
	public void e_statusIconFollowsTunnelEvents() throws Exception {
		Object tunnelClient = agent.service("com.e1c.link.agent.api.TunnelService", null);
		TrayIcon trayIcon = (TrayIcon) field(gui, "trayIcon");

		// the icon of a connected tunnel is TUNNEL_OPENED once nginx has opened the link port
		networkEvent(tunnelClient, "ServerConnected");
		Object connected = trayIcon.getImage();
		assertTrue(connected == icon("TUNNEL_OPENED") || connected == icon("TUNNEL_CONNECTED"));
		assertTrue(((CheckboxMenuItem) field(gui, "startTunnelCheckBox")).getState());

		// After an error the icon falls back to a web-server state and the tunnel item is
		// unchecked.
		networkEvent(tunnelClient, "ConnectionError");
		Object disconnected = trayIcon.getImage();
		assertTrue(disconnected == icon("WEB_SERVER_STARTED") || disconnected == icon("WEB_SERVER_STARTING"));
		assertEquals(false, ((CheckboxMenuItem) field(gui, "startTunnelCheckBox")).getState());
	}

	@Test
	public void f_formLoginAdmitsAUserOfTheTableAndRefusesAWrongPassword() throws Exception {
		Console console = new Console();
		// Without a session /help redirects to the login page; the same Console object later gets
		// /help with 200, so it carries the login between requests.
		assertEquals(302, console.get("/help").status);
		assertTrue(console.header("Location").contains("/console/login"));
		console.post("/login.do", "username=admin&password=wrong");
		assertEquals(401, console.status);
		// A wrong password yields 401 and the failure text in Russian.
		assertTrue(console.body, console.body.contains("Аутентификация не удалась"));
		console.post("/login.do", "username=admin&password=admin-secret");
		assertEquals(302, console.status);
		assertEquals(200, console.get("/help").status);
	}

	private static String curl(String... args) throws Exception {
		// Runs curl silently with a 20 s limit and returns its standard output as UTF-8; the exit
		// status and error output are not read.
		java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList("curl", "-s", "--max-time", "20"));
		command.addAll(java.util.Arrays.asList(args));
		return new String(new ProcessBuilder(command).start().getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void g_windowsLoginWithNtlm() throws Exception {
		// -o /dev/null with -w prints only the status and the redirect target, so a successful
		// NTLM login reads "302" plus the console address.
		assertEquals("302 http://127.0.0.1:8181/console/", curl("-o", "/dev/null", "-w", "%{http_code} %{redirect_url}",
				"--ntlm", "-u", "admin:admin-secret", Console.BASE + "/login.do?windowsAuth"));
	}

	@Test
	public void h_openConsoleLogsTheBrowserInByItsToken() throws Exception {
		Object controlPanel = agent.service("com.e1c.link.agent.api.ControlPanelService", null);
		MenuItem open = item("tray.menu.controlPanel");
		// The Open console item must be enabled, so the control panel service is present.
		assertTrue(open.isEnabled());
		for (ActionListener l : open.getActionListeners()) {
			l.actionPerformed(new ActionEvent(open, ActionEvent.ACTION_PERFORMED, "open"));
		}
		// Clicking issues a local token at once; 345 waits up to 60 s for it to be cleared, which
		// happens when the opened browser presents it.
		assertNotNull("no token issued", field(controlPanel, "localSecurityToken"));
		for (int i = 0; i < 600 && field(controlPanel, "localSecurityToken") != null; i++) {
			Thread.sleep(100);
		}
		assertEquals("the browser did not bring the token", null, field(controlPanel, "localSecurityToken"));
	}

	@Test
	public void i_licenceIsOfferedUntilAccepted() throws Exception {
		Console console = new Console();
		// The login page links /licenseAccepted until the licence is accepted; the POST answers
		// 200 "OK" and the link then disappears.
		assertTrue(console.get("/login").body.contains("/licenseAccepted"));
		console.post("/licenseAccepted", "");
		assertEquals(200, console.status);
		assertEquals("OK", console.body);
		assertEquals(false, console.get("/login").body.contains("/licenseAccepted"));
	}

	@Test
	public void j_helpShowsTheVersionAndTheFileManagerShows() throws Exception {
		Console console = Console.admin();
		assertTrue(console.get("/help").body.contains("1.0.0"));
		assertEquals(200, console.get("/file-manager").status);
	}

	@Test
	public void k_networkSettingsShowTheMachine() throws Exception {
		Console console = Console.admin();
		String page = console.get("/network-settings").body;
		// Only the host name before its first dot, upper-cased, is expected inside a table cell;
		// the user name is expected followed by " (".
		String computer = java.net.InetAddress.getLocalHost().getHostName().split("\\.")[0].toUpperCase();
		assertTrue(page, page.contains("<td>" + computer + "</td>"));
		assertTrue(page, page.contains(System.getProperty("user.name") + " ("));
		assertTrue(page, page.contains("127.0.0.1"));
		assertTrue(page, page.contains("GiB"));
	}

	@Test
	public void l_proxySettingsAreSavedShownAndSavedWithoutCredentials() throws Exception {
		Console console = Console.admin();
		// Saves a proxy with user, password, domain and workstation; the page then shows the
		// domain as a field value.
		console.post("/setProxy", "saveProxyData=true&hostname=proxy.test&port=3128&username=bob&password=pw&domain=CORP&workstation=WS1");
		assertTrue(console.get("/network-settings").body.contains("value=\"CORP\""));
		// the stored credentials reach the HTTP clients as NT credentials
		Object prefs = agent.service("com.e1c.link.agent.api.CommonPreferencesService", null);
		Class<?> httpClient = agent.type("org.apache.httpcomponents.httpclient", "org.apache.http.client.HttpClient");
		// getProxiedHttpsClient yields an HttpClient whose credentials for scope proxy.test:3128
		// carry a domain and a user name, so NT credentials are built from the stored values.
		Object client = call(prefs, "getProxiedHttpsClient", httpClient);
		Class<?> scope = agent.type("org.apache.httpcomponents.httpclient", "org.apache.http.auth.AuthScope");
		Object credentials = call(call(client, "getCredentialsProvider"), "getCredentials",
				scope.getConstructor(String.class, int.class).newInstance("proxy.test", 3128));
		assertEquals("CORP", call(credentials, "getDomain"));
		assertEquals("bob", call(credentials, "getUserName"));

		// Saving again without credentials replaces them: neither the old user nor the old domain
		// remains on the page.
		console.post("/setProxy", "saveProxyData=true&hostname=proxy2.test&port=8080");
		String page = console.get("/network-settings").body;
		assertTrue(page.contains("value=\"proxy2.test\""));
		assertEquals(false, page.contains("value=\"bob\""));
		assertEquals(false, page.contains("value=\"CORP\""));
		// no proxy again, for the tests that go out
		console.post("/setProxy", "saveProxyData=true&hostname=&port=0");
		assertTrue(console.get("/network-settings").body.contains("name=\"hostname\" value=\"\""));
	}

	@Test
	public void m_basicAuthUsersAreSaved() throws Exception {
		Console console = Console.admin();
		// Two users separated by a newline and URL-encoded; the page must echo them verbatim.
		// served() authenticates as u1 with p1.
		console.post("/security/webServer/basicAuth", "users=" + java.net.URLEncoder.encode("u1:{PLAIN}p1\nu2:{PLAIN}p2", "UTF-8"));
		assertEquals(200, console.status);
		assertTrue(console.get("/network-settings").body.contains("u1:{PLAIN}p1\nu2:{PLAIN}p2"));
	}

	@Test
	public void n_statusPageSendsThinClientsToHttps() throws Exception {
		// Console.get takes header name and value pairs after the path; a thin-client User-Agent
		// with a plain-HTTP base location gets 501, a Warning, and a Link to the same location
		// under https.
		Console client = new Console().get("/StatusCode/base/e1cib", "1C-BaseLocation", "http://host.test/base", "User-Agent", "1CV8C");
		assertEquals(501, client.status);
		assertEquals("Use HTTPS", client.header("Warning"));
		assertEquals("https://host.test/base; rel=\"alternate\"; title=\"switch to HTTPS\"", client.header("Link"));
	}

	@Test
	public void o_languageSwitch() throws Exception {
		Console console = Console.admin();
		// The language chosen with myLang sticks for the next request without the parameter, until
		// ru switches it.
		assertTrue(console.get("/help?myLang=en").body.contains("<h1>Help</h1>"));
		assertTrue(console.get("/help").body.contains("<h1>Help</h1>"));
		assertTrue(console.get("/help?myLang=ru").body.contains("<h1>Справка</h1>"));
	}

	/**
	 * A request through the agent's nginx: to the server on this machine's network, or with "link"
	 * and "link-http" to the tunnel-facing ones, on the ports that the agent chose.
	 */
	private static Console nginx(String server, String path, String... header) throws Exception {
		Map<?, ?> config = (Map<?, ?>) field(agent.service("com.e1c.link.agent.api.TunnelService", null), "tunnelConfig");
		// Only "link-http" picks LINK_HTTP_PORT from the tunnel configuration; every other name,
		// "lan" included, uses the publisher's HTTP port.
		Object port = server.equals("link-http") ? config.get("LINK_HTTP_PORT")
				: call(agent.service("com.e1c.link.agent.api.PublisherService", null), "getHttpPort");
		Console c = new Console();
		c.base = "http://127.0.0.1:" + port;
		// nginx takes a new configuration in the background
		for (int i = 0; i < 50 && (c.get(path, header).status == 404 || c.status == 502); i++) {
			Thread.sleep(100);
		}
		return c;
	}

	/** The page once nginx, which reloads in the background, serves it with this text */
	private static String served(String path, String text) throws Exception {
		// as a user of the basic-auth list, which guards the web services
		String user = "Authorization";
		String u1 = "Basic " + java.util.Base64.getEncoder().encodeToString("u1:p1".getBytes("UTF-8"));
		Console c = nginx("lan", path, user, u1);
		// Up to 100 more requests 100 ms apart, each with nginx()'s own retries; it returns the
		// last body even without the text, so the caller's assertion shows what was served.
		for (int i = 0; i < 100 && !c.body.contains(text); i++) {
			Thread.sleep(100);
			c = nginx("lan", path, user, u1);
		}
		return c.body;
	}

	@Test
	public void p_nginxServesTheConsoleRootCertificateAndStatusPages() throws Exception {
		Object tunnelClient = agent.service("com.e1c.link.agent.api.TunnelService", null);
		Map<?, ?> config = (Map<?, ?>) field(tunnelClient, "tunnelConfig");
		// the tunnel is told the ports of the tunnel-facing servers, where nginx listens
		for (Object port : new Object[] { config.get("LINK_PORT"), config.get("LINK_HTTP_PORT") }) {
			// Each Socket constructor throws, and so fails the test, unless something listens on
			// the port; the config holds ports as strings, hence parseInt.
			new java.net.Socket("127.0.0.1", Integer.parseInt((String) port)).close();
		}

		assertTrue(nginx("lan", "/console/login").header("Server").startsWith("nginx"));
		// The console's login page through nginx gives the same 401 as on 8181 directly.
		assertEquals(401, nginx("lan", "/console/login").status);
		assertEquals(200, nginx("lan", "/").status);
		assertTrue(nginx("lan", "/certificate").body.contains("/crtca"));
		// Through the link HTTP server a thin client gets the same 501 HTTPS redirect as the
		// console's status page in n.
		assertEquals(501, nginx("link-http", "/kept/e1cib", "User-Agent", "1CV8C",
				"1C-BaseLocation", "http://agent.example.test/kept").status);
	}

	@Test
	public void q_publicationsAreRestoredAndPublishedThroughApacheAndNginx() throws Exception {
		// restored at start
		assertTrue(served("/kept/", "base=\"/kept\"").contains("base=\"/kept\""));

		Console console = Console.admin();
		new File("/tmp/agent-test-bases/trade").mkdirs();
		// A file database publication answers 201 with its Location; the served page carries the
		// connection string with quotes escaped as &quot;.
		console.post("/publication", "webIbName=Trade&webPath=trade&version=8.3.10.2580&connectionString="
				+ java.net.URLEncoder.encode("File=\"/tmp/agent-test-bases/trade\";", "UTF-8"));
		assertEquals(201, console.status);
		assertEquals("/console/publication/trade", console.header("Location"));
		assertTrue(served("/trade/", "base=\"/trade\"").contains("ib=\"File=&quot;/tmp/agent-test-bases/trade&quot;"));

		// A hidden server-database publication is served but must not appear on the root page, as
		// 516 checks.
		console.post("/publication", "webIbName=Srv&webPath=srv&hidden=true&version=8.3.10.2580&connectionString="
				+ java.net.URLEncoder.encode("Srvr=\"app1\";Ref=\"srv\";", "UTF-8"));
		assertEquals(201, console.status);
		assertTrue(served("/srv/", "base=\"/srv\"").contains("Srvr=&quot;app1&quot;"));

		// A local HTTP server on a free port answers /web with "web service"; the publication with
		// a WS connection string points at it, and the page must come back through the web
		// servers. It is stopped in finally either way.
		com.sun.net.httpserver.HttpServer backend = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		backend.createContext("/web", exchange -> {
			byte[] answer = "web service".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		backend.start();
		try {
			console.post("/publication", "webIbName=Web&webPath=web&connectionString=" + java.net.URLEncoder.encode(
					"WS=&quot;http://127.0.0.1:" + backend.getAddress().getPort() + "/web&quot;;", "UTF-8"));
			assertEquals(201, console.status);
			assertEquals("web service", served("/web/", "web service"));
		} finally {
			backend.stop(0);
		}

		// the publication it names, and the root page without the hidden one
		assertTrue(console.get("/publication/trade").body.contains("/trade Trade 8.3.10.2580"));
		// An unknown publication name gives 404.
		assertEquals(404, console.get("/publication/nothing").status);
		String root = nginx("lan", "/").body;
		assertTrue(root, root.contains("/trade\">Trade</a>"));
		assertEquals(false, root.contains("/srv"));
		// a fresh install's, whose publications have no FQDN yet
		assertTrue(rootBeforeCertificate, rootBeforeCertificate.contains("<a href=\"http:///kept\">Kept</a>"));
	}

	@Test
	public void r_publicationHelpersCheckTheConnectionString() throws Exception {
		Console console = Console.admin();
		// For a Cyrillic name the suggested web path is its Latin form "Sklad".
		console.post("/pubopt/webpath", "webIbName=" + java.net.URLEncoder.encode("Склад", "UTF-8"));
		assertTrue(console.body, console.body.contains("\"webPath\":\"Sklad\""));
		console.post("/pubopt/iburl", "webPath=trade");
		// The suggested URL uses the current certificate's name, agent.example.test.
		assertTrue(console.body, console.body.contains("\"fqdn\":\"agent.example.test\""));
		console.post("/pubopt/opt", "connectionString=" + java.net.URLEncoder.encode("File=\"/no/such/base\";", "UTF-8"));
		// A connection string to a missing file base is flagged with status "danger"; an empty one
		// must not answer 200.
		assertTrue(console.body, console.body.contains("\"status\":\"danger\""));
		console.post("/pubopt/opt", "connectionString=");
		assertEquals(false, console.status == 200);
	}

	@Test
	public void s_unpublishStopsItsApache() throws Exception {
		Console console = Console.admin();
		// The trade publication's Apache writes its PID to the file named in its context info; the
		// process must be alive before the unpublish.
		String pidFile = (String) ((Map<?, ?>) call(agent.service("com.e1c.link.agent.api.PublisherService", null),
				"getWebContextInfo", "trade")).get("apachePidFile");
		long pid = Long.parseLong(new String(java.nio.file.Files.readAllBytes(new File(pidFile).toPath())).trim());
		assertTrue(ProcessHandle.of(pid).isPresent());
		console.post("/unpublish", "webPath=trade&connectionString=" + java.net.URLEncoder.encode("File=\"/tmp/agent-test-bases/trade\";", "UTF-8"));
		assertEquals(200, console.status);
		// Up to 10 s for that Apache process to end, after which nginx no longer serves the trade
		// page.
		for (int i = 0; i < 100 && ProcessHandle.of(pid).isPresent(); i++) {
			Thread.sleep(100);
		}
		assertEquals(false, ProcessHandle.of(pid).isPresent());
		assertEquals(false, nginx("lan", "/trade/").body.contains("base=\"/trade\""));
	}

	@Test
	public void t_basicAuthUsersGuardTheTunnelFacingServer() throws Exception {
		Console console = Console.admin();
		// Posting only u1 replaces the list m saved with this single user.
		console.post("/security/webServer/basicAuth", "users=" + java.net.URLEncoder.encode("u1:{PLAIN}p1", "UTF-8"));
		Object port = ((Map<?, ?>) field(agent.service("com.e1c.link.agent.api.TunnelService", null), "tunnelConfig")).get("LINK_PORT");
		String url = "https://agent.example.test:" + port + "/kept/";
		String resolve = "agent.example.test:" + port + ":127.0.0.1";
		assertEquals("401", curl("-k", "-o", "/dev/null", "-w", "%{http_code}", "--resolve", resolve, url));
		assertEquals("200", curl("-k", "-o", "/dev/null", "-w", "%{http_code}", "-u", "u1:p1", "--resolve", resolve, url));
	}

	/** The page of the published "kept" database at the tunnel's public HTTPS port */
	private static String keptThroughTheTunnel() throws Exception {
		// 9444 is where the tunnel server publishes the agent's 443, so this request travels
		// through the tunnel.
		return curl("-k", "-u", "u1:p1", "--resolve", "agent.example.test:9444:127.0.0.1", "https://agent.example.test:9444/kept/");
	}

	@Test
	public void ta_aRequestAtThePublicPortReachesAPublishedDatabase() throws Exception {
		String page = keptThroughTheTunnel();
		assertTrue(page, page.contains("base=\"/kept\""));
	}

	@Test
	public void tb_anIdleTunnelIsKeptAlive() throws Exception {
		String session = null;
		int sessions = 0;
		// The last "session <id>" line names the current tunnel session, and the count lets 585
		// detect a reconnection.
		for (String line : tunnelLines()) {
			if (line.startsWith("session ")) {
				session = line.split(" ")[1];
				sessions++;
			}
		}
		// two pings at the registration, then one for each idle period, all on the same connection
		String pong = "pong " + session;
		// Waits up to 240 s for at least four pongs on that session; 585 then requires that no new
		// session line appeared meanwhile.
		assertTrue(eventually(240, () -> Collections.frequency(tunnelLines(), pong) >= 4));
		assertEquals(sessions, tunnelLines().stream().filter(line -> line.startsWith("session ")).count());
		assertTrue((Boolean) call(agent.service("com.e1c.link.agent.api.TunnelService", null), "isConnected"));
	}

	@Test
	public void tc_savedServicesAreConfirmedAndNginxTakesTheirHttpOptions() throws Exception {
		// A thin-client request to the tunnel's public HTTP port 9445; before the option is
		// enabled it gets 501.
		String[] thinClient = { "-u", "u1:p1", "-A", "1CV8C", "-o", "/dev/null", "-w", "%{http_code}",
				"--resolve", "agent.example.test:9445:127.0.0.1", "http://agent.example.test:9445/kept/" };
		assertEquals("501", curl(thinClient));
		int mark = tunnelLines().size();
		Console console = Console.admin();
		// Enabling service 80 with the http1cClient option is confirmed when the server logs a
		// fresh forward of 80, and the same request then reaches 200 within 30 s.
		console.post("/extraServices", "extraServices[80].active=true&extraServices[80].options[http1cClient]=true");
		assertEquals(200, console.status);
		assertTrue(tunnelSays(mark, "forward 80 null on 9445"));
		assertTrue(eventually(30, () -> curl(thinClient).equals("200")));
	}

	/** A local server of one connection, which answers its first byte after its name */
	private static java.net.ServerSocket answering(String name) throws Exception {
		// Binds a free loopback port with a backlog of 5; the thread serves one connection by
		// reading one byte and answering name, a colon and that byte, then closes.
		java.net.ServerSocket server = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (java.net.Socket s = server.accept()) {
				s.getOutputStream().write((name + ":" + (char) s.getInputStream().read()).getBytes("UTF-8"));
			} catch (java.io.IOException e) {
				// the test fails on the answer
			}
		}).start();
		return server;
	}

	/** The answer at the public port 13389 */
	private static String throughPublicPort() throws Exception {
		// Sends 'x' to the public port and reads until the far end closes, so a correct forward
		// answers e.g. "rdp:x".
		try (java.net.Socket client = new java.net.Socket("127.0.0.1", 13389)) {
			client.getOutputStream().write('x');
			return new String(client.getInputStream().readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void td_anExtraServiceIsAddedMovedAndRemovedAsTheServerConfirms() throws Exception {
		try (java.net.ServerSocket rdp = answering("rdp"); java.net.ServerSocket moved = answering("moved")) {
			int mark = tunnelLines().size();
			Console console = Console.admin();
			// Asks for service 3389 on public port 13389, forwarded to a local address whose port
			// is appended per call.
			String service = "service=3389&requestedPort=13389&forwardedAddress=127.0.0.1:";
			console.post("/linkService", service + rdp.getLocalPort());
			assertEquals(200, console.status);
			assertTrue(tunnelSays(mark, "forward 3389 null on 13389"));
			// The reply lists the mapping as public port, an arrow and the local address.
			assertTrue(console.body, console.body.contains(":13389 &rarr; 127.0.0.1:" + rdp.getLocalPort()));
			assertEquals("rdp:x", throughPublicPort());

			// to another local socket: the old one is cancelled and the new one forwarded
			mark = tunnelLines().size();
			// Moving the service to the second socket must first cancel 3389 and then forward it
			// again, after which the answer comes from "moved".
			console.post("/linkService", service + moved.getLocalPort());
			assertTrue(tunnelSays(mark, "cancel 3389"));
			assertTrue(tunnelSays(mark, "forward 3389 null on 13389"));
			assertEquals("moved:x", throughPublicPort());

			mark = tunnelLines().size();
			// With delete=true the service is cancelled and the public port refuses connections,
			// which ConnectException shows.
			console.post("/linkService", service + moved.getLocalPort() + "&delete=true");
			assertTrue(tunnelSays(mark, "cancel 3389"));
			try (java.net.Socket client = new java.net.Socket("127.0.0.1", 13389)) {
				fail("the public port of a removed service is open");
			} catch (java.net.ConnectException expected) {
				// closed
			}
		}
	}

	/** The tray's tunnel item, checked or unchecked by the user */
	private static void tunnelItem(boolean on) throws Exception {
		// Sets the state and notifies listeners with SELECTED or DESELECTED to match, as a user's
		// click would.
		CheckboxMenuItem item = (CheckboxMenuItem) field(gui, "startTunnelCheckBox");
		item.setState(on);
		for (ItemListener l : item.getItemListeners()) {
			l.itemStateChanged(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item, on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		}
	}

	@Test
	public void te_trayDisconnectsAndConnectsTheTunnel() throws Exception {
		Object tunnelClient = agent.service("com.e1c.link.agent.api.TunnelService", null);
		TrayIcon trayIcon = (TrayIcon) field(gui, "trayIcon");
		tunnelItem(false);
		// Unchecking disconnects before the listeners return, while the icon may take up to 30 s
		// to follow.
		assertEquals(false, call(tunnelClient, "isConnected"));
		assertTrue(eventually(30, () -> trayIcon.getImage() == icon("WEB_SERVER_STARTED")));
		int mark = tunnelLines().size();
		tunnelItem(true);
		assertTrue(registered(mark));
	}

	@Test
	public void tf_tunnelGoesThroughAnHttpProxy() throws Exception {
		File conf = new File("log/tinyproxy.conf");
		java.nio.file.Files.write(conf.toPath(), "Port 8899\nListen 127.0.0.1\nAllow 127.0.0.1\nLogLevel Connect\n".getBytes("UTF-8"));
		File proxyLog = new File("log/tinyproxy.log");
		Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getAbsolutePath()).redirectErrorStream(true)
				.redirectOutput(proxyLog).start();
		Console console = Console.admin();
		try {
			console.post("/setProxy", "saveProxyData=true&hostname=127.0.0.1&port=8899");
			int mark = tunnelLines().size();
			// The tunnel is reconnected so that it picks up the proxy just saved.
			tunnelItem(false);
			tunnelItem(true);
			assertTrue(registered(mark));
			assertTrue(new String(java.nio.file.Files.readAllBytes(proxyLog.toPath()), "UTF-8").contains("CONNECT 127.0.0.1:9443"));
			String page = keptThroughTheTunnel();
			assertTrue(page, page.contains("base=\"/kept\""));
		} finally {
			// Clears the proxy and reconnects directly; the registered() result is not asserted
			// here so it cannot hide a failure from the try block.
			console.post("/setProxy", "saveProxyData=true&hostname=&port=0");
			int mark = tunnelLines().size();
			tunnelItem(false);
			tunnelItem(true);
			registered(mark);
			proxy.destroy();
		}
	}

	@Test
	public void tg_tunnelReconnectsOnScheduleAfterTheServerDropsIt() throws Exception {
		Object tunnelClient = agent.service("com.e1c.link.agent.api.TunnelService", null);
		// Waiting for the process to end ensures port 9443 is free before the restart and that the
		// client sees the drop.
		tunnelServer.destroy();
		tunnelServer.waitFor();
		assertTrue(eventually(30, () -> !(Boolean) call(tunnelClient, "isConnected")));
		int mark = tunnelLines().size();
		// The new server appends to the same log, so registration is checked only after the mark,
		// and the agent must reconnect by itself.
		startTunnelServer();
		assertTrue(registered(mark));
	}

	@Test
	public void th_tunnelSettingsOfItsCfgFileReconnectIt() throws Exception {
		Object tunnelClient = agent.service("com.e1c.link.agent.api.TunnelService", null);
		int mark = tunnelLines().size();
		File cfg = new File("load/Tunnel.cfg");
		// Writing TUNNEL_IDLE_TIMEOUT=60 into load/Tunnel.cfg must reach the client's
		// configuration within 30 s and lead to a new registration; the file is deleted in
		// finally.
		java.nio.file.Files.write(cfg.toPath(), "TUNNEL_IDLE_TIMEOUT=60\n".getBytes("UTF-8"));
		try {
			assertTrue(eventually(30, () -> "60".equals(((Map<?, ?>) field(tunnelClient, "tunnelConfig")).get("TUNNEL_IDLE_TIMEOUT"))));
			assertTrue(registered(mark));
		} finally {
			cfg.delete();
		}
	}

	@Test
	public void u_userDatabasesAreListed() throws Exception {
		String page = Console.admin().get("/1c").body;
		// The database written to ibases.v8i during setup is listed by name.
		assertTrue(page, page.contains("Склад"));
	}

	private static String p12(Console console, String fqdn) throws Exception {
		// Returns only the Content-Type of the keystore download for the given name.
		return console.get("/security/keystore/" + fqdn + ".p12").header("Content-Type");
	}

	@Test
	public void v_serviceAccountLoginListsItsHosts() throws Exception {
		Console console = Console.admin();
		// A wrong service-account password gives 403; the right one gives 200 and a page listing
		// shop.link.test among its hosts.
		console.post("/security/link-pki-login", "linkLogin=subscriber&linkPassword=wrong");
		assertEquals(403, console.status);
		console.post("/security/link-pki-login", "linkLogin=subscriber&linkPassword=subscriber-secret");
		assertEquals(200, console.status);
		assertTrue(console.body, console.body.contains("value=\"shop.link.test\""));
	}

	@Test
	public void w_certificatesAreEnrolledWithLoginOrPinRestoredAndNotDuplicated() throws Exception {
		Console console = Console.admin();
		console.post("/security/link-pki-login", "linkLogin=subscriber&linkPassword=subscriber-secret");
		// not from a CA that the trust store does not hold
		String trustStore = System.getProperty("javax.net.ssl.trustStore");
		// With the JVM's own cacerts as trust store the PKI server's certificate is not trusted
		// and enrolment answers 503; the previous trust store is restored in finally.
		System.setProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + "/lib/security/cacerts");
		try {
			console.post("/security/PKI", "hostname=agent1");
			assertEquals(503, console.status);
		} finally {
			System.setProperty("javax.net.ssl.trustStore", trustStore);
		}
		console.post("/security/PKI", "hostname=agent1");
		assertEquals(201, console.status);
		assertTrue(console.body.contains("<strong>agent1.link.test</strong>"));
		// A taken host name gives 503 and names the certificate subject in the body.
		console.post("/security/PKI", "hostname=taken");
		assertEquals(503, console.status);
		assertTrue(console.body.contains("CN=taken.link.test"));
		console.post("/security/PKI/restore", "fqdn=shop.link.test");
		assertEquals(201, console.status);

		// A PIN login enrols "turnkey"; then the account login enrols agent3, which x, xa and y
		// expect as the current certificate.
		console.post("/security/link-pki-login", "linkPin=4321");
		console.post("/security/PKI", "hostname=turnkey");
		assertEquals(201, console.status);
		assertTrue(console.body.contains("<strong>turnkey.link.test</strong>"));
		// a login after the PIN enrols for its own account
		console.post("/security/link-pki-login", "linkLogin=subscriber&linkPassword=subscriber-secret");
		console.post("/security/PKI", "hostname=agent3");
		assertEquals(201, console.status);
	}

	@Test
	public void x_keystoreIsProtectedShownAndReachesNginx() throws Exception {
		Console console = Console.admin();
		assertTrue(console.get("/link-auth").body.contains("<strong>agent3.link.test</strong>"));
		Object enroller = agent.service("com.e1c.link.agent.api.CertificateEnroller", null);
		byte[] keystore = (byte[]) call(enroller, "getKeystore");
		Object prefs = field(enroller, "preferencesService");
		String stored = (String) call(call(prefs, "getUserPreferences", System.getProperty("user.name")), "get", "keystoreBytes", null);
		// 32 hex characters are the first 16 keystore bytes; the stored preference must not
		// contain them, so the keystore is not stored as its plain hex.
		assertEquals(false, stored.contains(org.apache.commons.codec.binary.Hex.encodeHexString(keystore).substring(0, 32)));

		// the tunnel-facing HTTPS server answers with the new certificate
		Object port = ((Map<?, ?>) field(agent.service("com.e1c.link.agent.api.TunnelService", null), "tunnelConfig")).get("LINK_PORT");
		String subject = null;
		// Up to 100 handshakes 100 ms apart with the tunnel-facing HTTPS port, reading the subject
		// of the first peer certificate until nginx serves CN=agent3.link.test.
		for (int i = 0; i < 100 && !"CN=agent3.link.test".equals(subject); i++) {
			Thread.sleep(100);
			javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
			tls.init(null, new javax.net.ssl.TrustManager[] { new javax.net.ssl.X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] c, String a) {
				}

				public void checkServerTrusted(X509Certificate[] c, String a) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) tls.getSocketFactory()
					.createSocket("127.0.0.1", Integer.parseInt((String) port))) {
				socket.startHandshake();
				subject = ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
			}
		}
		assertEquals("CN=agent3.link.test", subject);
	}

	@Test
	public void xa_tunnelReconnectsWithTheNewKeystore() throws Exception {
		// After the keystore change the tunnel server logs port 443 forwarded under the new name,
		// and the client is connected again.
		assertTrue(tunnelSays(0, "forward 443 agent3.link.test on 9444"));
		assertTrue(eventually(30, () -> (Boolean) call(agent.service("com.e1c.link.agent.api.TunnelService", null), "isConnected")));
	}

	@Test
	public void y_keystoreIsDownloadedUploadedAndAWrongFileRefused() throws Exception {
		Console console = Console.admin();
		// The download is a PKCS12 file, and uploading it back shows agent3 as current, while a
		// file that is not a keystore yields an error paragraph.
		assertEquals("application/x-pkcs12", p12(console, "agent3.link.test"));
		byte[] p12 = download(console, "agent3.link.test");
		assertTrue(upload(console, p12).contains("<strong>agent3.link.test</strong>"));
		String refused = upload(console, "not a keystore".getBytes("UTF-8"));
		assertTrue(refused, refused.contains("<p class=\"error\">"));
		assertEquals(200, new Console().get("/crtca").status);
		assertTrue(new Console().get("/crt/agent3.link.test").body.startsWith("-----BEGIN CERTIFICATE-----"));
		// The certificate of a name the agent holds is served in PEM; an unknown name gives 500.
		assertEquals(500, new Console().get("/crt/other.link.test").status);
		assertTrue(new Console().get("/CERTIFICATE").body.contains("\"http:\\/\\/127.0.0.1:9090\\/installer\""));
	}

	private static byte[] download(Console console, String fqdn) throws Exception {
		// Reads the raw keystore bytes with the Console's session cookie, since the bytes are
		// binary.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(Console.BASE + "/security/keystore/" + fqdn + ".p12").openConnection();
		c.setRequestProperty("Cookie", console.cookie());
		return c.getInputStream().readAllBytes();
	}

	private static String upload(Console console, byte[] file) throws Exception {
		// Posts one multipart part named "file" between boundary XyZ lines, closed by "--XyZ--".
		// HttpURLConnection.getInputStream throws on an error status, so a refused file must still
		// be answered with a success page.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(Console.BASE + "/security/keystore").openConnection();
		c.setRequestProperty("Cookie", console.cookie());
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (java.io.OutputStream out = c.getOutputStream()) {
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"agent.p12\"\r\n"
					+ "Content-Type: application/x-pkcs12\r\n\r\n").getBytes("UTF-8"));
			out.write(file);
			out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/**
	 * Sorts after y_keystore..., since "k" precedes "u".
	 */
	@Test
	public void y_unknownPkiHostGivesItsErrorPage() throws Exception {
		Object configAdmin = agent.service("org.osgi.service.cm.ConfigurationAdmin", null);
		// Updates the PKI configuration with a host listing URL under .invalid, which does not
		// resolve; the configuration is deleted in finally.
		Object pkiConfig = call(configAdmin, "getConfiguration", "PKI", null);
		java.util.Hashtable<String, Object> settings = new java.util.Hashtable<String, Object>();
		settings.put("hostListingUrl", "http://pki.unknown.invalid/hosts");
		call(pkiConfig, "update", settings);
		try {
			Console console = Console.admin();
			// Configuration updates arrive asynchronously, so the login is retried up to 100
			// times, 100 ms apart, until it answers 502.
			for (int i = 0; i < 100 && console.post("/security/link-pki-login",
					"linkLogin=subscriber&linkPassword=subscriber-secret").status != 502; i++) {
				Thread.sleep(100);
			}
			assertEquals(502, console.status);
			assertTrue(console.body, console.body.contains("pki.unknown.invalid"));
		} finally {
			call(pkiConfig, "delete");
		}
	}

	@Test
	public void z_exitStopsTheFrameworkAndTheJvm() throws Exception {
		MenuItem exit = item("tray.menu.exit");
		SecurityManager previous = System.getSecurityManager();
		// Permits everything except exit, which throws SecurityException with the status, so the
		// Exit item's call to exit with 0 returns to the test instead of ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			for (ActionListener l : exit.getActionListeners()) {
				l.actionPerformed(new ActionEvent(exit, ActionEvent.ACTION_PERFORMED, "exit"));
			}
			// Reached only when no listener tried to exit.
			fail("Exit did not end the JVM");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			// The previous security manager is restored whether or not exit was attempted.
			System.setSecurityManager(previous);
		}
		// Waits up to 60 s for the framework to stop; a stopped framework is RESOLVED, and no
		// nginx or apache2 process may remain.
		agent.framework.waitForStop(60000);
		assertEquals(Bundle.RESOLVED, agent.framework.getState());
		// no web server is left running
		assertEquals(0, ProcessHandle.allProcesses().filter(p -> p.info().command().orElse("").matches(".*/(nginx|apache2)")).count());
	}
}
