/*
 * Stand-in for Windows: the members of jna-platform's class of this name that the agent calls, with
 * the same names and signatures, done with Linux means (see the standin.windows package).
 */
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.windows.WindowsHome;

public interface Kernel32 {

	Kernel32 INSTANCE = new Kernel32() {

		@Override
		public int GetLastError() {
			return WindowsHome.lastError();
		}

		/**
		 * 1 for a root that is not there, 4 for a network file system, else 3 (fixed).
		 */
		@Override
		public int GetDriveType(String lpRootPathName) {
			Path root = Paths.get(lpRootPathName);
			if (!Files.exists(root)) {
				return 1;
			}
			try {
				FileStore store = Files.getFileStore(root);
				String type = store.type().toLowerCase();
				if (type.startsWith("nfs") || type.startsWith("cifs") || type.startsWith("smb")
						|| type.startsWith("fuse.sshfs")) {
					return 4;
				}
				// Removable, CD and RAM drives give 3 here, not Windows's 2, 5 or 6.
				return 3;
			} catch (IOException e) {
				return 0;
			}
		}
	};

	int GetLastError();

	int GetDriveType(String lpRootPathName);
}
