/*
 * Stand-in for Windows: the folder that holds what Windows keeps for the agent on Linux, the
 * users table, the registry file and the per-user keys of the data protection. It is the system
 * property windows.home, else the environment variable WINDOWS_HOME.
 */
package standin.windows;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class WindowsHome {

	private static final ThreadLocal<Integer> LAST_ERROR = new ThreadLocal<Integer>();

	private WindowsHome() {
	}

	/**
	 * The error code of the last failed call on this thread, as GetLastError reports it.
	 */
	public static int lastError() {
		Integer error = LAST_ERROR.get();
		return error == null ? 0 : error;
	}

	public static void setLastError(int error) {
		LAST_ERROR.set(error);
	}

	public static File dir() {
		String home = System.getProperty("windows.home", System.getenv("WINDOWS_HOME"));
		if (home == null) {
			throw new IllegalStateException("windows.home is not set");
		}
		return new File(home).getAbsoluteFile();
	}

	public static File file(String name) {
		return new File(dir(), name);
	}

	/**
	 * The host name, as Windows shows a computer name.
	 */
	public static String computerName() {
		try {
			String host = InetAddress.getLocalHost().getHostName();
			int dot = host.indexOf('.');
			// Unlike the Windows NetBIOS computer name, this is not cut to 15 characters.
			return (dot > 0 ? host.substring(0, dot) : host).toUpperCase();
		} catch (IOException e) {
			return "LOCALHOST";
		}
	}

	/**
	 * The uid of the user that runs the JVM, or -1.
	 */
	public static int uid() {
		try {
			return (Integer) Files.getAttribute(Paths.get(System.getProperty("user.home")), "unix:uid");
		} catch (Exception e) {
			return -1;
		}
	}
}
