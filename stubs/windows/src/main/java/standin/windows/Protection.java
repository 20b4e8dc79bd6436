/*
 * Stand-in for Windows: the data protection of the user, with AES-GCM under a secret key of the
 * user kept in keys/<user>.key in the windows home, made on first use and readable by the user
 * alone. Bytes protected for another user, or changed, fail to unprotect.
 */
package standin.windows;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Protection {

	private static final int IV_SIZE = 12;
	private static final int TAG_BITS = 128;

	private Protection() {
	}

	private static synchronized SecretKeySpec key() throws Exception {
		File file = WindowsHome.file("keys/" + System.getProperty("user.name") + ".key");
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			byte[] key = new byte[32];
			new SecureRandom().nextBytes(key);
			Files.write(file.toPath(), key);
			Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
		}
		return new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
	}

	public static byte[] protect(byte[] data) throws Exception {
		byte[] iv = new byte[IV_SIZE];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(data);
		return ByteBuffer.allocate(IV_SIZE + sealed.length).put(iv).put(sealed).array();
	}

	public static byte[] unprotect(byte[] blob) throws Exception {
		if (blob.length < IV_SIZE) {
			throw new GeneralSecurityException("not a protected blob");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, Arrays.copyOf(blob, IV_SIZE)));
		return cipher.doFinal(blob, IV_SIZE, blob.length - IV_SIZE);
	}
}
