/*
 * Stand-in for Windows: the local accounts, read from users.txt in the windows home. A line is
 * "sid;name;domain;password;group sids", groups with no password. The user that runs the JVM is
 * an account too, with a SID made of its uid, when the table does not name it.
 */
package standin.windows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Users {

	/** One account of the table */
	public static final class Entry {
		public final String sid;
		public final String name;
		public final String domain;
		public final String password;
		public final List<String> groups;

		Entry(String sid, String name, String domain, String password, List<String> groups) {
			this.sid = sid;
			this.name = name;
			this.domain = domain.isEmpty() ? WindowsHome.computerName() : domain;
			this.password = password;
			this.groups = groups;
		}
	}

	private Users() {
	}

	public static List<Entry> all() {
		List<Entry> entries = new ArrayList<Entry>();
		try {
			for (String line : Files.readAllLines(WindowsHome.file("users.txt").toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split(";", -1);
				List<String> groups = f[4].trim().isEmpty() ? Collections.<String>emptyList()
						: Arrays.asList(f[4].trim().split("\\s*,\\s*"));
				entries.add(new Entry(f[0].trim(), f[1].trim(), f[2].trim(), f[3], groups));
			}
		} catch (IOException e) {
			throw new IllegalStateException("users table is not readable", e);
		}
		String current = System.getProperty("user.name");
		if (find(entries, current) == null) {
			entries.add(new Entry("S-1-5-21-0-0-0-" + WindowsHome.uid(), current, "", "",
					Collections.<String>emptyList()));
		}
		return entries;
	}

	private static Entry find(List<Entry> entries, String name) {
		for (Entry e : entries) {
			if (e.name.equalsIgnoreCase(name)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The account of a name, which may come as DOMAIN\name or name@domain; null if none.
	 */
	public static Entry byName(String name) {
		// The domain part is dropped, so any domain matches, while Windows tells the same name in
		// different domains apart.
		String plain = name.contains("\\") ? name.substring(name.indexOf('\\') + 1) : name;
		if (plain.contains("@")) {
			plain = plain.substring(0, plain.indexOf('@'));
		}
		return find(all(), plain);
	}

	/**
	 * The account that a name and password log on to; null for a wrong password or an account
	 * without one (a group).
	 */
	public static Entry logon(String name, String password) {
		Entry user = byName(name);
		return user == null || user.password.isEmpty() || !user.password.equals(password) ? null : user;
	}

	public static Entry bySid(String sid) {
		for (Entry e : all()) {
			if (e.sid.equalsIgnoreCase(sid)) {
				return e;
			}
		}
		return null;
	}
}
