package com.e1c.link.agent.web.services;

import com.e1c.link.agent.api.CertificateEnroller;
import com.e1c.link.agent.api.TunnelService;
import com.e1c.link.agent.api.exceptions.KeystoreException;
import com.e1c.link.agent.api.exceptions.OperationSystemException;
import com.e1c.link.agent.common.WindowsUtils;
import com.e1c.link.agent.model.KeystoreMetaData;
import com.e1c.link.agent.web.security.CertificateEnrollmentException;
import com.e1c.link.agent.web.security.FormAuthenticationException;
import com.e1c.link.messages.xml.UserInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;

public class PKIService {
	
	private static final Logger LOG = LoggerFactory.getLogger(PKIService.class);
	
	private ServiceTracker enrollerTracker;
	
	private ServiceTracker tunnelTracker;
	
	public PKIService() {}
	
	public void init() {
		// The bundle is null when this class is loaded outside OSGi. In that case both trackers
		// stay null, getCertificateEnroller returns null, and every enroller-backed method fails
		// with "pki.error.enroller.isNull".
		Bundle bundle = FrameworkUtil.getBundle(PKIService.class);
		if (bundle != null) {
			
			// CertificateEnroller
			enrollerTracker = new ServiceTracker(bundle.getBundleContext(), CertificateEnroller.class.getName(), null);
			// The tracker must be opened before getService can return anything. With a null
			// customizer it simply tracks whichever matching service is registered.
			enrollerTracker.open();
			
			// TunnelService
			tunnelTracker = new ServiceTracker(bundle.getBundleContext(), TunnelService.class.getName(), null);
			tunnelTracker.open();
		} else {
			LOG.warn("agent-web in not started in OSGi. CertificateEnroller and TunnelService are unavailbale.");
		}
	}
	
	/**
	 * Enrolls certificate using link user name and password.
	 * 
	 * @param kmd keystore metadata
	 * @param linkUser user name
	 * @param linkPassword user password
	 * @throws CertificateEnrollmentException if any error occurs while enrolling
	 */
	public void enrollCertificate(KeystoreMetaData kmd, String linkUser, String linkPassword) throws CertificateEnrollmentException {
		// The map keys "username" and "password" are what the enroller receives as authorization
		// parameters for the PKI server.
		Map<String, String> authMap = new HashMap<>();
		authMap.put("username", linkUser);
		authMap.put("password", linkPassword);
		doEnrollment(kmd, authMap);
	}
	
	public void enrollCertificate(KeystoreMetaData kmd, String linkPIN) throws CertificateEnrollmentException {
		Map<String, String> authMap = new HashMap<>();
		// The PIN travels in the "username" slot. The extra "authUsernameField" entry set to "PIN"
		// tells the enroller how to label that value, and an empty password goes with it.
		authMap.put("username", linkPIN);
		authMap.put("authUsernameField", "PIN");
		authMap.put("password", "");
		doEnrollment(kmd, authMap);
	}
	
	/**
	 * Enrolls certificate for agent with FQDN, extracted from kmd.<br>If enrollment successful,
	 * sets the keystore with resulting chain to CertificateEnroller.
	 * 
	 * @param kmd keystore metadata
	 * @param authMap authorization parameters for certificate enrollment
	 * @throws CertificateEnrollmentException if any error occurs while enrolling
	 */
	protected void doEnrollment(KeystoreMetaData kmd, Map<String, String> authMap) throws CertificateEnrollmentException {
		// check a couple things
		CertificateEnroller certEnroller = getCertificateEnroller();
		if (certEnroller == null) {
			throw new CertificateEnrollmentException("pki.error.enroller.isNull", "CertificateEnroller is not bound to PKIService");
		}
		if (authMap == null) {
			throw new CertificateEnrollmentException("pki.error.need.login", "authorization parameters for certificate enrollment are NULL");
		}
		if (kmd == null) {
			throw new CertificateEnrollmentException("pki.error.keystoreMetaData.isNull", "Keystore metadata is NULL");
		}
		String fqdn = kmd.getFqdn();
		LOG.debug("Enrolling certificate for {}", fqdn);
		// keypair generation
		KeyPair keyPair;
		try {
			// The same key pair signs the self-signed request, goes through enrollment, and is
			// packed into the PKCS12 keystore. Regenerating it at any step would leave the issued
			// chain without its matching private key.
			keyPair = certEnroller.createKeyPair();
		} catch (GeneralSecurityException e) {
			throw new CertificateEnrollmentException("pki.error.keyPairGeneration", "Failed to generate keypair", e);
		}
		LOG.debug("KeyPair is created: {}", keyPair.getPublic().getAlgorithm());
		
		// create self-signed certificate
		X509Certificate selfSignedCert;
		try {
			// The subject is built only from the FQDN. For example, "agent.example.org" becomes
			// "CN=agent.example.org". A null FQDN yields the literal "CN=null".
			selfSignedCert = certEnroller.createSelfSignedCertificate(new X500Principal("CN=" + fqdn), keyPair, null, null);
		} catch (GeneralSecurityException e) {
			throw new CertificateEnrollmentException("pki.error.selfSignedCertificate", "Failed to create self-signed certificate", e);
		}
		LOG.debug("Self singed certificate for enrolling is created. Issuer : {}", selfSignedCert.getIssuerX500Principal().getName());
		
		// enroll the self-signed cert, getting a chain of certs
		Collection<? extends Certificate> chain;
		try {
			// The checked exceptions from enrolment are mapped to separate message codes: security
			// failures become a wrong-login code, bad URIs a wrong-URL code, and I/O failures a
			// generic enrollment code.
			chain = certEnroller.enrol(selfSignedCert, keyPair, null, null, authMap);
		} catch (GeneralSecurityException e) {
			// wrong user's credentials for SCEP-server
			LOG.error("Wrong user's credetials for SCEP-server");
			throw new CertificateEnrollmentException("pki.error.login.wrong", null, e);
		} catch (URISyntaxException e) {
			// incorrect SCEP-server address
			LOG.error("Wrong URL of SCEP-server: {}", e.getMessage());
			throw new CertificateEnrollmentException("pki.error.server.url.wrong", null, e);
		} catch (IOException e) {
			if (LOG.isDebugEnabled()) {
				LOG.error("Certificate enrollment failed", e);				
			}
			throw new CertificateEnrollmentException("pki.error.enrollment", null, e);
		} catch (KeystoreException e) {
			// The enroller's own code and arguments are carried over unchanged, so its message key
			// reaches the caller as is.
			throw new CertificateEnrollmentException(e.getCode(), e.getArguments(), e.getMessage(), e);
		}
		
		// A null chain without an exception is also treated as failed enrollment.
		if (chain == null) {
			throw new CertificateEnrollmentException("pki.error.enrollment", "No certificate chain was enrolled");
		}
		LOG.info("Certificate enrolled. Resulting chain contains {} certificate(s)", chain.size());
		// if chain retrieved, set it to CertificateEnroller
		try {
			LOG.debug("Creating keystore...");
			// The keystore is built with a null password. This matches saveKeystore, which only
			// accepts a null keystore password.
			byte[] keystore = certEnroller.createPKCS12Keystore(chain, keyPair, null); // NULL password for agent keystore
			LOG.debug("Saving keystore...");
			certEnroller.setKeystore(keystore);
		} catch (Throwable e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Error enrolling certificate", e);
			}
			throw new CertificateEnrollmentException("pki.error.pkcs12keystore.creation", null, e);
		}
	}
	
	/**
	 * Logs in to the PKI server.
	 * 
	 * @param username user name
	 * @param password user password
	 * @throws CertificateEnrollmentException if certificate enroller is not available
	 */
	public void pkiLogin(String username, String password) throws AuthenticationException, CertificateEnrollmentException {
		CertificateEnroller certEnroller = getCertificateEnroller();
		if (certEnroller != null) {
			try {
				// A null digest is accepted. It only skips the log line, and login still counts as
				// successful.
				MessageDigest md = certEnroller.loginPKIServer(username, password);
				if (md != null) {
					LOG.info("The strongest message digest of PKI server: {} ({})", md.getAlgorithm(), md.getDigestLength());
				}
			} catch (Exception e) {
				// Any failure during login, whatever its type, becomes a form authentication
				// error. Only the original message text is kept, not the cause.
				throw new FormAuthenticationException("pki.error.enroller.loginFailed", e.getMessage());
			}
		} else {
			throw new CertificateEnrollmentException("pki.error.enroller.isNull", "Certificate enroller is not initialized yet.");
		}
	}
	
	/**
	 * Returns user info from the PKI server.
	 * 
	 * @param username user name
	 * @param password user password
	 * @return the {@link UserInfo} of the user
	 * @throws GeneralSecurityException
	 * @throws KeystoreException if certificate enroller is not available
	 * @throws IOException
	 */
	public UserInfo loginUserInfo(String username, String password) throws GeneralSecurityException, KeystoreException, IOException {
		CertificateEnroller certEnroller = getCertificateEnroller();
		if (certEnroller != null)  {
			// Exceptions from the enroller propagate unchanged to the caller.
			return certEnroller.getUserInfo(username, password);
		} else {
			throw new KeystoreException("pki.error.enroller.isNull", "Certificate enroller is not initialized yet.",null);
		}
	}
	
	/**
	 * Returns the location of keystore.
	 * 
	 * @return the {@link URI} of keystore location
	 * @throws KeystoreException if URI is malformed
	 */
	public URI getKeystoreLocation() throws KeystoreException {
		CertificateEnroller certEnroller = getCertificateEnroller();
		if (certEnroller != null) {
			String uriString = certEnroller.getKeystorePath();
			// A missing keystore path is not an error. The caller gets null and must handle it.
			if (uriString == null) {
				return null;
			}
			try {
				return new URI(uriString);
			} catch (URISyntaxException e) {
				LOG.error("Wrong keystore URI: {}", uriString);
				// The bad URI string is passed as a message argument so it can be shown to the
				// user.
				throw new KeystoreException("pki.error.keystore.uri", new String[]{uriString}, "Wrong keystore URI: " + uriString, null);
			}			
		} else {
			throw new KeystoreException("pki.error.enroller.isNull", "Certificate enroller is not initialized yet.",null);
		}		
	}
	
	/**
	 * Just returns metadata of keystore by its location.<br>
	 * If keystore's location is NULL, then returns NULL.
	 * 
	 * @param password the password for password-protected keystore, NULL otherwise
	 * @return the {@link KeystoreMetaData} of keystore
	 * @throws KeystoreException if some error occurs
	 */
	public KeystoreMetaData getKeystoreMetaData(String password) throws KeystoreException {
		CertificateEnroller certEnroller = getCertificateEnroller();
		// This throws if no enroller is bound. It returns null when no keystore path is set, and
		// that null is passed straight back to the caller.
		URI uri = getKeystoreLocation();
		if (uri == null) {
			return null;
		}
		try {
			// Any failure reading the metadata is wrapped under one code with the original as
			// cause.
			return certEnroller.getKeystoreMetaData(uri, password);
		} catch (Exception e) {
			throw new KeystoreException("pki.error.keystoreMetaData", null, e);
		}
	}
	
	private CertificateEnroller getCertificateEnroller() {
		if (enrollerTracker != null) {
			// This returns null while no CertificateEnroller is registered. Each public method
			// calls it again instead of caching the result, so a service that appears or
			// disappears between calls is picked up.
			CertificateEnroller certEnroller = (CertificateEnroller) enrollerTracker.getService();
			LOG.debug("Web has found certificateEnroller: {}", certEnroller);
			return certEnroller;				
		} else {
			LOG.error("enrollerTracker is not registered");
			return null;
		}		
	}

	/**
	 * Returns {@link KeystoreMetaData} of keystore set into Certificate Enroller.
	 * @return the {@link KeystoreMetaData} of keystore
	 * @throws KeystoreException if some error occurs
	 */
	public KeystoreMetaData getKeystoreMetaData() throws KeystoreException {
		CertificateEnroller certEnroller = getCertificateEnroller();
		if (certEnroller != null) {
			try {
				// This reads metadata of the keystore currently held by the enroller, rather than
				// loading it from a location.
				return certEnroller.getKeystoreMetaData();
			} catch (Exception e) {
				LOG.error("Failed to get keystore metadata: {}", e.getMessage());
				throw new KeystoreException("pki.error.keystoreMetaData", null, e);
			}
		} else {
			throw new KeystoreException("pki.error.enroller.isNull", "Certificate enroller is not initialized yet.",null);
		}				
	}

	/**
	 * Сохранение keystore.
	 * 
	 * @param keystoreBytes keystore content
	 * @param keystorePassword keystore password, must be NULL
	 * @throws KeystoreException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public void saveKeystore(byte[] keystoreBytes, String keystorePassword) throws KeystoreException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		
		CertificateEnroller certEnroller = getCertificateEnroller();
		if (certEnroller == null) {
			LOG.error("Certificate enroller is not bound");
			throw new KeystoreException("pki.error.enroller.isNull", "Certificate enroller is not initialized yet.",null);
		} else { // keystore password handling
			// Only a null password is accepted. A non-null one is rejected before the enroller is
			// touched, so nothing is stored.
			if (keystorePassword == null) {
				try {
					LOG.debug("Saving keystore with certificate enroller: {}", certEnroller);
					certEnroller.setKeystore(keystoreBytes);
				} catch (IllegalStateException e) {
					// An illegal state while storing and an operating-system failure get different
					// codes. The latter is reported as an encryption problem.
					throw new KeystoreException("pki.error.pkcs12keystore.creation", e.getMessage(), e);
				} catch (OperationSystemException e) {
					throw new KeystoreException("pki.error.pkcs12keystore.crypting", e.getMessage(), e);
				}
			// password-protected PKCS12-keystore is not supported
			} else {
				throw new KeystoreException("pki.error.pkcs12keystore.passwordProtection.notImplemented", "Password-protected keystore handling is not implemented yet.", null);
			}
		}
	}

	/**
	 * Returns keystore from <code>Preferences</code>.
	 * 
	 * @return byte array of keystore, retrieved from <code>Preferences</code>
	 * @throws KeystoreException if a decryption error occurs
	 */
	public byte[] getKeystore() throws KeystoreException {
		CertificateEnroller certEnroller = getCertificateEnroller();
		if (certEnroller != null) {
			try {
				return certEnroller.getKeystore();
			} catch (IllegalStateException e) {
				// The current Windows user name is supplied as the message argument because the
				// stored keystore is tied to the user's preferences.
				throw new KeystoreException("pki.error.pkcs12keystore.preferences", new String[]{WindowsUtils.getCurrentWindowsUsername()}, e.getMessage(), e);
			} catch (OperationSystemException e) {
				// Operating-system failures here are reported as decryption errors, the
				// counterpart of the encryption code used when saving.
				throw new KeystoreException("pki.error.pkcs12keystore.decrypting", e.getMessage(), e);
			}
		} else {
			throw new KeystoreException("pki.error.enroller.isNull", "Certificate enroller is not initialized yet.",null);
		}
	}
	
	/**
	 * Formats PKI objects to PEM.
	 * 
	 * @param pkiObjects the objects to format
	 * @return PEM-encoded bytes
	 * @throws KeystoreException if formatting fails
	 */
	public byte[] convertToPEM(Object[] pkiObjects) throws KeystoreException {
		CertificateEnroller certEnroller = getCertificateEnroller();
		if (certEnroller != null) {
			try {
				// Every failure while formatting is logged with its stack trace and rethrown under
				// one code.
				return certEnroller.formatToPEM(pkiObjects);
			} catch (Exception e)  {
				LOG.error("Failed to format to PEM", e);
				throw new KeystoreException("pki.error.convertToPEM", e.getMessage(), e);
			}
		} else {
			throw new KeystoreException("pki.error.enroller.isNull", "Certificate enroller is not initialized yet.",null);
		}		
	}

}
