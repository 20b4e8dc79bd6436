/*
 * Agent certificate enrolment and keystore upkeep. The parameter types chain the steps:
 * createKeyPair and createSelfSignedCertificate produce the inputs of enrol. The certificate chain
 * enrol returns, together with the same key pair, is what createPKCS12Keystore packs under a
 * password. The keystore is then set and read back as raw bytes, and its metadata can be read. PEM
 * output, PKI login and user info lookups are also offered.
 */
package com.e1c.link.agent.api;

import com.e1c.link.agent.api.exceptions.KeystoreException;
import com.e1c.link.agent.api.exceptions.OperationSystemException;
import com.e1c.link.agent.model.KeystoreMetaData;
import com.e1c.link.messages.xml.UserInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Enrols the agent certificate from the PKI service and keeps the agent keystore.
 */
public interface CertificateEnroller
{

	MessageDigest loginPKIServer(String username, String password) throws Exception;

	KeyPair createKeyPair() throws GeneralSecurityException;

	X509Certificate createSelfSignedCertificate(X500Principal subject, KeyPair keyPair, Date notBefore, Date notAfter)
			throws GeneralSecurityException;

	/**
	 * Takes the self-signed certificate and its key pair, a subscriber id, a revocation password
	 * and extra authentication parameters. It returns the issued chain.
	 */
	List<? extends Certificate> enrol(X509Certificate selfSignedCert, KeyPair keyPair, String subscriberId,
			String certificateRevocationPassword, Map<String, String> authenticationParams)
			throws GeneralSecurityException, URISyntaxException, IOException, KeystoreException;

	byte[] createPKCS12Keystore(Collection<? extends Certificate> certChain, KeyPair keyPair, String keystorePassword)
			throws Exception;

	String getKeystorePath();

	/**
	 * Reads the metadata of any keystore given by URI and password; the overload without arguments
	 * works on the keystore this enroller keeps.
	 */
	KeystoreMetaData getKeystoreMetaData(URI keystoreUri, String password) throws Exception;

	/**
	 * exportToPEM writes the objects to a file, while formatToPEM returns the same kind of output
	 * as bytes. Both take an untyped array of PKI objects.
	 */
	void exportToPEM(Object[] pkiObjects, File pemFile) throws Exception;

	byte[] formatToPEM(Object[] pkiObjects) throws Exception;

	/**
	 * Declares OperationSystemException apart from KeystoreException, so callers can tell a
	 * failing system call from a bad keystore.
	 */
	void setKeystore(byte[] keystoreBytes) throws IllegalStateException, OperationSystemException, KeystoreException;

	byte[] getKeystore() throws IllegalStateException, OperationSystemException;

	KeystoreMetaData getKeystoreMetaData() throws Exception;

	UserInfo getUserInfo(String username, String password) throws GeneralSecurityException, IOException;
}
