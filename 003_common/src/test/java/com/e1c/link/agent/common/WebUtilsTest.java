package com.e1c.link.agent.common;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class WebUtilsTest {

	/** A self-signed certificate that no trust store holds */
	private static final String SELF_SIGNED = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIBnDCCAUGgAwIBAgIUS6dZyAuzMDuHT1Pd79O3Q0rxLeMwCgYIKoZIzj0EAwIw\n"
			+ "IjEgMB4GA1UEAwwXZGlzcGF0Y2hlci5leGFtcGxlLnRlc3QwIBcNMjYxMjEzMDMw\n"
			+ "MzEwWhgPMjEyNjExMTkwMzAzMTBaMCIxIDAeBgNVBAMMF2Rpc3BhdGNoZXIuZXhh\n"
			+ "bXBsZS50ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEQCXlCdIk4o5j+8Mi\n"
			+ "4STJLfZXU6TH2VW6rNLW+fiIM9LUOsIv49wPnRdNJi3o+qJJCEhxfRJD0V9BfZp+\n"
			+ "YifmjaNTMFEwHQYDVR0OBBYEFC/NOPRqSD7S38rgCcBsoh2svaj4MB8GA1UdIwQY\n"
			+ "MBaAFC/NOPRqSD7S38rgCcBsoh2svaj4MA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZI\n"
			+ "zj0EAwIDSQAwRgIhANU7o/jDlP34818rHX459xuo3M1werh2jWN3odUSgbQdAiEA\n"
			+ "xCBg6IRXyt3TbXfV48Y+ZC69mD+t8mO+ohaKCU4jTak=\n"
			+ "-----END CERTIFICATE-----\n";

	@Test
	public void trustManagersRefuseAServerCertificateOfNoTrustedIssuer() throws Exception {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes(StandardCharsets.US_ASCII)));
		X509TrustManager trustManager = (X509TrustManager) WebUtils.getDefaultTrustManagers()[0];
		try {
			trustManager.checkServerTrusted(new X509Certificate[] { cert }, "ECDHE_ECDSA");
			fail("a certificate of no trusted issuer was accepted");
		} catch (CertificateException expected) {
		}
	}
}
