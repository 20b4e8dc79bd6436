package com.e1c.link.agent.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e1c.link.agent.api.exceptions.OperationSystemException;
import com.e1c.link.agent.common.WindowsUtils.Drive;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class WindowsUtilsTest {

	@Test
	public void currentUserIsTheOsUserWithItsSid() {
		assertEquals(System.getProperty("user.name"), WindowsUtils.getCurrentWindowsUsername());
		assertTrue(WindowsUtils.getOwnerSid().startsWith("S-1-5-21-"));
		assertTrue(WindowsUtils.getNameOfCurrentUser().endsWith("\\" + System.getProperty("user.name")));
		assertEquals("S-1-5-32-544", WindowsUtils.getLocalAdminGroupSid());
	}

	@Test
	public void dataProtectionRoundTripsAndRefusesTamperedBytes() throws Exception {
		byte[] secret = "keystore bytes".getBytes(StandardCharsets.UTF_8);
		byte[] protectedBytes = WindowsUtils.cryptByOperatingSystem(secret);
		assertFalse(Arrays.equals(secret, protectedBytes));
		assertArrayEquals(secret, WindowsUtils.decryptByOperatingSystem(protectedBytes));

		protectedBytes[protectedBytes.length - 1] ^= 1;
		try {
			WindowsUtils.decryptByOperatingSystem(protectedBytes);
			fail("tampered bytes were unprotected");
		} catch (OperationSystemException expected) {
			assertEquals("os.error.decrypt", expected.getCode());
		}
	}

	@Test
	public void localPathIsOnAFixedDrive() {
		assertEquals(Drive.FIXED, WindowsUtils.getDiskType(System.getProperty("java.io.tmpdir")));
		assertEquals(Drive.NO_ROOT_DIR, WindowsUtils.getDiskType("/no/such/root"));
	}
}
