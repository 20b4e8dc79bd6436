/*
 * Stand-in for Windows: the members of jna-platform's class of this name that the agent calls, with
 * the same names and signatures, done with Linux means (see the standin.windows package).
 */
package com.sun.jna.platform.win32;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import standin.windows.Registry;
import standin.windows.Users;

/**
 * Answers the agent's account and registry lookups from the users table and the registry.ini
 * sections, failing with Win32Exception codes where a lookup misses.
 */
public abstract class Advapi32Util {

	/** ERROR_FILE_NOT_FOUND */
	private static final int FILE_NOT_FOUND = 2;
	/** ERROR_NONE_MAPPED */
	private static final int NONE_MAPPED = 1332;

	public static class Account {
		public String name;
		public String domain;
		public String sidString;
		public String fqn;
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	private static Account account(Users.Entry user) {
		if (user == null) {
			throw new Win32Exception(NONE_MAPPED);
		}
		Account account = new Account();
		account.name = user.name;
		account.domain = user.domain;
		account.sidString = user.sid;
		account.fqn = user.domain + "\\" + user.name;
		return account;
	}

	public static Account getAccountByName(String accountName) {
		return account(Users.byName(accountName));
	}

	public static Account getAccountBySid(String sidString) {
		return account(Users.bySid(sidString));
	}

	public static Account getAccountBySid(WinNT.PSID sid) {
		return getAccountBySid(sid.getSidString());
	}

	public static Account getTokenAccount(WinNT.HANDLE hToken) {
		return getAccountBySid(hToken.getSid());
	}

	public static String convertSidToStringSid(WinNT.PSID sid) {
		return sid.getSidString();
	}

	private static String path(WinReg.HKEY root, String key) {
		return root.getName() + "\\" + key;
	}

	public static boolean registryKeyExists(WinReg.HKEY root, String key) {
		String path = path(root, key);
		for (String existing : Registry.keys().keySet()) {
			if (existing.equalsIgnoreCase(path) || existing.toLowerCase().startsWith(path.toLowerCase() + "\\")) {
				return true;
			}
		}
		return false;
	}

	public static String[] registryGetKeys(WinReg.HKEY root, String keyPath) {
		if (!registryKeyExists(root, keyPath)) {
			throw new Win32Exception(FILE_NOT_FOUND);
		}
		String prefix = path(root, keyPath).toLowerCase() + "\\";
		TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (String existing : Registry.keys().keySet()) {
			if (existing.toLowerCase().startsWith(prefix)) {
				String rest = existing.substring(prefix.length());
				names.add(rest.contains("\\") ? rest.substring(0, rest.indexOf('\\')) : rest);
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * Every value comes back as a String, unlike jna-platform, which gives Integer for REG_DWORD,
	 * byte[] for REG_BINARY and String[] for REG_MULTI_SZ.
	 */
	public static TreeMap<String, Object> registryGetValues(WinReg.HKEY root, String keyPath) {
		if (!registryKeyExists(root, keyPath)) {
			throw new Win32Exception(FILE_NOT_FOUND);
		}
		TreeMap<String, Object> values = Registry.keys().get(path(root, keyPath));
		return values == null ? new TreeMap<String, Object>() : values;
	}

	public static String registryGetStringValue(WinReg.HKEY root, String key, String value) {
		Map<String, Object> values = registryGetValues(root, key);
		if (!values.containsKey(value)) {
			throw new Win32Exception(FILE_NOT_FOUND);
		}
		return (String) values.get(value);
	}
}
