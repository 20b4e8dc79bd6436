package com.e1c.link.agent.dist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * The agent started from a folder whose path is not ASCII alone (the working directory of this
 * test) tells the user so.
 */
public class NonAsciiPathTest {

	@Test
	public void trayAlertsTheNonAsciiInstallPath() throws Exception {
		// Precondition: the working directory must contain "агент", or the test fails before the
		// agent starts.
		assertTrue(new File(".").getAbsolutePath().contains("агент"));
		Agent agent = new Agent(new File("../agent"), true);
		try {
			JDialog dialog = null;
			// Polls 600 times 100 ms, about 60 s; the last showing JDialog found wins.
			for (int i = 0; i < 600 && dialog == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						dialog = (JDialog) w;
					}
				}
			}
			assertNotNull("no alert", dialog);
			// Assumes the option pane is the first component of the dialog.
			String text = String.valueOf(((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
			assertTrue(text, text.contains("<strong>агент</strong>"));
			dialog.dispose();
		} finally {
			agent.stop();
		}
	}
}
