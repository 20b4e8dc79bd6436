package com.e1c.link.agent.common;

import com.e1c.link.agent.api.exceptions.OperationSystemException;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.jna.platform.win32.Kernel32;

/**
 * Calls into Windows: the current user, its SIDs, the data protection of the user and the type
 * of a drive.
 */
public class WindowsUtils {

	/**
	 * Drive types in the order of the DRIVE_* values of GetDriveType.
	 */
	public enum Drive {
		UNKNOWN, NO_ROOT_DIR, REMOVABLE, FIXED, REMOTE, CDROM, RAMDISK
	}

	/**
	 * SID of the builtin Administrators group.
	 */
	private static final String LOCAL_ADMIN_GROUP_SID = "S-1-5-32-544";

	/**
	 * Logon name of the user that runs the agent.
	 */
	public static String getCurrentWindowsUsername() {
		return Advapi32Util.getUserName();
	}

	/**
	 * Name of the user that runs the agent with its domain.
	 */
	public static String getNameOfCurrentUser() {
		return Advapi32Util.getAccountBySid(getOwnerSid()).fqn;
	}

	/**
	 * SID of the user that runs the agent.
	 */
	public static String getOwnerSid() {
		return Advapi32Util.getAccountByName(getCurrentWindowsUsername()).sidString;
	}

	public static String getLocalAdminGroupSid() {
		return LOCAL_ADMIN_GROUP_SID;
	}

	/**
	 * Protects data for the current user.
	 */
	public static byte[] cryptByOperatingSystem(byte[] data) throws OperationSystemException {
		try {
			return Crypt32Util.cryptProtectData(data);
		} catch (RuntimeException e) {
			throw new OperationSystemException("os.error.crypt", e.getMessage(), e);
		}
	}

	/**
	 * Unprotects data protected for the current user.
	 */
	public static byte[] decryptByOperatingSystem(byte[] data) throws OperationSystemException {
		try {
			return Crypt32Util.cryptUnprotectData(data);
		} catch (RuntimeException e) {
			throw new OperationSystemException("os.error.decrypt", e.getMessage(), e);
		}
	}

	/**
	 * Type of the drive of a root such as C:\.
	 */
	public static Drive getDiskType(String root) {
		int type = Kernel32.INSTANCE.GetDriveType(root);
		if (type < 0 || type >= Drive.values().length) {
			return Drive.UNKNOWN;
		}
		return Drive.values()[type];
	}
}
