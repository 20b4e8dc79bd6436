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

	private static Agent agent;
	private static Object gui;

	@BeforeClass
	public static void start() throws Exception {
		// a first run stores the tunnel settings and a keystore, as a user would have done
		Agent first = new Agent(new File("."), true);
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("TUNNEL_SERVER_NAME", "127.0.0.1");
		settings.put("TUNNEL_SERVER_PORT", "9");
		call(first.service("com.e1c.link.agent.starter.ConnectorService", null), "setTunnelConfig", settings);
		Object enroller = first.service("com.e1c.link.agent.api.CertificateEnroller", null);
		KeyPair keyPair = (KeyPair) call(enroller, "createKeyPair");
		X509Certificate cert = (X509Certificate) call(enroller, "createSelfSignedCertificate",
				new X500Principal("CN=agent.example.test"), keyPair, null, null);
		call(enroller, "setKeystore", call(enroller, "createPKCS12Keystore", Collections.singletonList(cert), keyPair, ""));
		first.stop();
		// the console's port is free again once Jetty has let it go
		for (int i = 0; i < 300; i++) {
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", 8181)) {
				Thread.sleep(100);
			} catch (java.io.IOException free) {
				break;
			}
		}

		agent = new Agent(new File("."), false);
		gui = agent.service("com.e1c.link.agent.api.GUIService", null);
		for (int i = 0; i < 600 && !(Boolean) field(gui, "guiInitialized"); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (agent.framework.getState() == Bundle.ACTIVE) {
			agent.stop();
		}
	}

	@Test
	public void a_everyPartIsStartedAndWired() throws Exception {
		for (Bundle b : agent.context().getBundles()) {
			int expected = b.getHeaders().get("Fragment-Host") == null ? Bundle.ACTIVE : Bundle.RESOLVED;
			assertEquals(b.getSymbolicName(), expected, b.getState());
		}
		for (String blueprint : new String[] { "starter", "tunnel", "pki", "publishing" }) {
			agent.reference("org.osgi.service.blueprint.container.BlueprintContainer",
					"(osgi.blueprint.container.symbolicname=com.e1c.link.agent." + blueprint + ")");
		}
		for (String type : new String[] { "connector", "gui", "linkManager" }) {
			agent.reference("com.e1c.link.agent.api.TunnelAware", "(type=" + type + ")");
		}
		Object tunnelClient = agent.service("com.e1c.link.agent.api.TunnelService", null);
		assertSame(tunnelClient, agent.service("org.osgi.service.cm.ManagedService", "(service.pid=Tunnel)"));
		assertSame(tunnelClient, agent.service("com.e1c.link.agent.api.LoadBalancerAware", null));
		Object publisher = agent.service("com.e1c.link.agent.api.PublisherService", null);
		assertSame(publisher, agent.service("org.osgi.service.cm.ManagedService", "(service.pid=WebServers)"));
		agent.reference("com.e1c.link.agent.api.KeystoreAware", "(objectClass=com.e1c.link.agent.api.PublisherService)");
		agent.reference("com.e1c.link.agent.starter.ConnectorService", null);
		agent.reference("com.e1c.link.agent.api.CommonPreferencesService", null);
		assertEquals("8181", agent.reference("org.osgi.service.http.HttpService", null)
				.getProperty("org.osgi.service.http.port"));

		assertEquals(3, ((Collection<?>) field(tunnelClient, "tunnelAwares")).size());
		for (String bound : new String[] { "publisherService", "certificateEnroller", "configAdmin", "preferencesService" }) {
			assertNotNull(bound, field(tunnelClient, bound));
		}
		for (String bound : new String[] { "certEnroller", "configAdmin", "preferencesService" }) {
			assertNotNull(bound, field(publisher, bound));
		}
		assertNotNull(field(gui, "tunnelService"));
		assertTrue("the tunnel item follows the enroller", ((CheckboxMenuItem) field(gui, "startTunnelCheckBox")).isEnabled());
	}

	@Test
	public void b_connectorHandsTheStoredSettingsToTheTunnel() throws Exception {
		Object tunnelClient = agent.service("com.e1c.link.agent.api.TunnelService", null);
		Map<?, ?> config = (Map<?, ?>) field(tunnelClient, "tunnelConfig");
		for (int i = 0; i < 300 && !"9".equals(config.get("TUNNEL_SERVER_PORT")); i++) {
			Thread.sleep(100);
			config = (Map<?, ?>) field(tunnelClient, "tunnelConfig");
		}
		assertEquals("127.0.0.1", config.get("TUNNEL_SERVER_NAME"));
		assertEquals("9", config.get("TUNNEL_SERVER_PORT"));
	}

	private static MenuItem item(String name) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, Object> items = (Map<String, Object>) agent.type("com.e1c.link.agent.starter",
				"com.e1c.link.agent.starter.gui.GUIUtils").getMethod("getAllNamedMenuItems", java.awt.Menu.class)
				.invoke(null, field(gui, "popup"));
		return (MenuItem) items.get(name);
	}

	private static void choose(String language) throws Exception {
		CheckboxMenuItem item = (CheckboxMenuItem) item("tray.menu.i18n." + language);
		item.setState(!item.getState());
		for (ItemListener l : item.getItemListeners()) {
			l.itemStateChanged(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
		}
	}

	@Test
	public void c_languageSwitchesTheMenu() throws Exception {
		choose("eng");
		assertEquals("Exit", item("tray.menu.exit").getLabel());
		choose("rus");
		assertEquals("Выход", item("tray.menu.exit").getLabel());
		assertTrue(((CheckboxMenuItem) item("tray.menu.i18n.rus")).getState());
		// choosing the checked language again keeps it checked
		choose("rus");
		assertTrue(((CheckboxMenuItem) item("tray.menu.i18n.rus")).getState());
		assertEquals(false, ((CheckboxMenuItem) item("tray.menu.i18n.eng")).getState());
		choose("eng");
	}

	@Test
	public void d_aboutShowsTheBuildVersion() throws Exception {
		final MenuItem about = item("tray.menu.about");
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
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		String version = (String) agent.type("com.e1c.link.agent.common", "com.e1c.link.agent.common.BuildVersion")
				.getMethod("getBuildVersion").invoke(null);
		assertEquals("1.0.0", version);
		assertTrue(String.valueOf(pane.getMessage()), String.valueOf(pane.getMessage()).contains("Version 1.0.0"));
		dialog.dispose();
	}

	private static void networkEvent(Object tunnelClient, String type) throws Exception {
		Object session = agent.type("org.apache.mina.core", "org.apache.mina.core.session.DummySession").newInstance();
		Class<?> eventType = agent.type("com.e1c.link.agent.agent", "com.e1c.link.agent.api.tunnel.NetworkEvent");
		Object event = eventType.getConstructors()[0].newInstance(session);
		Class<?> types = agent.type("com.e1c.link.agent.agent", "com.e1c.link.agent.api.tunnel.TunnelServiceEvent$Type");
		call(event, "setType", types.getMethod("valueOf", String.class).invoke(null, type));
		call(tunnelClient, "onNetworkEvent", event);
	}

	private static Object icon(String name) throws Exception {
		Class<?> icons = agent.type("com.e1c.link.agent.starter", "com.e1c.link.agent.starter.gui.AgentGui$StatusIcon");
		return call(icons.getMethod("valueOf", String.class).invoke(null, name), "getImage");
	}

	@Test
	public void e_statusIconFollowsTunnelEvents() throws Exception {
		Object tunnelClient = agent.service("com.e1c.link.agent.api.TunnelService", null);
		TrayIcon trayIcon = (TrayIcon) field(gui, "trayIcon");
		boolean portOpened = (Boolean) field(gui, "linkPortOpened");

		networkEvent(tunnelClient, "ServerConnected");
		assertSame(icon(portOpened ? "TUNNEL_OPENED" : "TUNNEL_CONNECTED"), trayIcon.getImage());
		assertTrue(((CheckboxMenuItem) field(gui, "startTunnelCheckBox")).getState());

		networkEvent(tunnelClient, "ConnectionError");
		assertSame(icon(portOpened ? "WEB_SERVER_STARTED" : "WEB_SERVER_STARTING"), trayIcon.getImage());
		assertEquals(false, ((CheckboxMenuItem) field(gui, "startTunnelCheckBox")).getState());
	}

	@Test
	public void z_exitStopsTheFrameworkAndTheJvm() throws Exception {
		MenuItem exit = item("tray.menu.exit");
		SecurityManager previous = System.getSecurityManager();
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
			fail("Exit did not end the JVM");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
		agent.framework.waitForStop(60000);
		assertEquals(Bundle.RESOLVED, agent.framework.getState());
	}
}
