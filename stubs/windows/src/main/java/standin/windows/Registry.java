/*
 * Stand-in for Windows: the registry, kept in registry.ini in the windows home. A section
 * [HKEY_LOCAL_MACHINE\path] is a key, its lines name=value its string values, and %WINDOWS_HOME%
 * in a value is the windows home. Names compare without case, as on Windows.
 */
package standin.windows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

public final class Registry {

	private Registry() {
	}

	/**
	 * Every key of the file with its values.
	 */
	public static Map<String, TreeMap<String, Object>> keys() {
		Map<String, TreeMap<String, Object>> keys = new TreeMap<String, TreeMap<String, Object>>(
				String.CASE_INSENSITIVE_ORDER);
		TreeMap<String, Object> values = null;
		try {
			for (String line : Files.readAllLines(WindowsHome.file("registry.ini").toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
					keys.put(line.substring(1, line.length() - 1), values);
				} else if (values != null && line.contains("=") && !line.startsWith(";")) {
					int eq = line.indexOf('=');
					values.put(line.substring(0, eq).trim(),
							line.substring(eq + 1).trim().replace("%WINDOWS_HOME%", WindowsHome.dir().getPath()));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("registry file is not readable", e);
		}
		return keys;
	}
}
