package com.e1c.link.agent.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e1c.link.agent.model.KeystoreMetaData;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.security.auth.x500.X500Principal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;

public class EnrollmentManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void buildsPkcs12ReadsItsMetadataAndWritesPem() throws Exception {
		EnrollmentManager manager = new EnrollmentManager();
		manager.bindPreferencesService(new PreferencesService() {
			public Preferences getSystemPreferences() { return null; }
			public Preferences getUserPreferences(String name) { return null; }
			public String[] getUsers() { return new String[0]; }
		}, null);

		KeyPair keyPair = manager.createKeyPair();
		X509Certificate cert = manager.createSelfSignedCertificate(
				new X500Principal("CN=host1.example.test, O=Agent"), keyPair, null, null);
		assertTrue(cert.getNotAfter().after(cert.getNotBefore()));

		byte[] pkcs12 = manager.createPKCS12Keystore(Collections.singletonList(cert), keyPair, "secret");
		File file = folder.newFile("agent.p12");
		Files.write(file.toPath(), pkcs12);

		KeystoreMetaData metaData = manager.getKeystoreMetaData(file.toURI(), "secret");
		assertEquals("host1.example.test", metaData.getFqdn());
		assertEquals(cert, metaData.getCertificateChain()[0]);
		assertArrayEquals(keyPair.getPrivate().getEncoded(), metaData.getKey().getEncoded());

		File pem = folder.newFile("agent.pem");
		manager.exportToPEM(new Object[] { metaData.getKey(), cert }, pem);
		String text = new String(Files.readAllBytes(pem.toPath()), "US-ASCII");
		assertTrue(text.contains("-----BEGIN RSA PRIVATE KEY-----"));
		assertTrue(text.contains("-----BEGIN CERTIFICATE-----"));
	}
}
