/*
 * Obtains an X.509 certificate for this agent from a PKI server over SCEP, packs the issued chain
 * and key pair into a PKCS#12 keystore, and keeps that keystore per Windows user in OSGi
 * preferences, encrypted by the operating system and stored as hex. A typical path: createKeyPair
 * and createSelfSignedCertificate produce the request material, enrol sends a CSR through a client
 * from initScepClient and orders the returned chain, createPKCS12Keystore turns it into bytes,
 * setKeystore tests and stores them and notifies KeystoreAware services, and getKeystore or
 * getKeystoreMetaData read them back. Endpoint URLs, the proxy and form field names come through
 * the setters and are read whenever a SCEP client is built, while the preferences and tunnel
 * services arrive through OSGi bind methods and the tracker is opened in init. Methods that use
 * preferences fail, or return null, until the preferences service is bound. The class also writes
 * PEM and fetches a user's host listing with basic authentication.
 */
package com.e1c.link.agent.pki;

import com.e1c.link.agent.api.CertificateEnroller;
import com.e1c.link.agent.api.KeystoreAware;
import com.e1c.link.agent.api.TunnelService;
import com.e1c.link.agent.api.exceptions.KeystoreException;
import com.e1c.link.agent.api.exceptions.OperationSystemException;
import com.e1c.link.agent.common.WebUtils;
import com.e1c.link.agent.common.WindowsUtils;
import com.e1c.link.agent.model.KeystoreMetaData;
import com.e1c.link.messages.xml.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.x500.X500Principal;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.ChallengeState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.jscep.client.Client;
import org.jscep.client.ClientException;
import org.jscep.client.DefaultCallbackHandler;
import org.jscep.client.EnrollmentResponse;
import org.jscep.client.verification.CertificateVerifier;
import org.jscep.transaction.TransactionException;
import org.jscep.transport.response.Capabilities;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves every enrollment; callers set the URLs and proxy before the first SCEP call,
 * because initScepClient reads these fields each time it builds a client.
 */
public class EnrollmentManager implements CertificateEnroller {

    private static final Logger LOG = LoggerFactory.getLogger(EnrollmentManager.class);

    /**
     * SCEP endpoint handed to every Client built in initScepClient; it is read at build time, so a
     * change applies to the next client.
     */
    protected URL enrollmentUrl;
    /**
     * Fallback URL for form-based authorization, used only when the authentication parameters
     * carry no "authUrl"; while it is null and no such parameter is given, basic authorization is
     * used instead.
     */
    protected URL enrollmentAuthUrl;
    /** URL of user host listing */
    protected URL hostListingUrl;
    protected String enrollmentProtocol = "scep";
    /** Name of the username field for form-based authorization */
    protected String enrollmentAuthUsernameField;
    /** Name of the password field for form-based authorization */
    protected String enrollmentAuthPasswordField;

    /**
     * Proxy for SCEP traffic; null means the client connects directly, since initScepClient calls
     * setProxy only when this is set.
     */
    protected HttpHost proxyHost;
    /**
     * Passed together with proxyHost; may be null for a proxy without authentication, and has no
     * effect while proxyHost is null.
     */
    protected Credentials proxyCredentials;

    /**
     * Set and cleared by the OSGi bind/unbind methods; every preference-backed method checks it
     * and either throws or returns null while it is null.
     */
    protected PreferencesService preferencesService;

    /**
     * Monitor held by the bind methods so that publishing a service reference and waking a waiting
     * thread, if any, happen under one lock.
     */
    private Object evtLock = new Object();

    protected TunnelService tunnelService;

    /**
     * Created in init only when the class is loaded by an OSGi bundle; it stays null otherwise,
     * and setKeystore then logs a warning instead of notifying anyone.
     */
    protected ServiceTracker keystoreAwareTracker;

    @PostConstruct
    public void init() {

        // FrameworkUtil returns null when the class was not loaded by a bundle, for example in a
        // plain unit test; then no tracker is created.
        final Bundle bundle = FrameworkUtil.getBundle(EnrollmentManager.class);
        if (bundle == null) {
            LOG.warn("PKI manager is not initilized propely - not started in OSGi");
        } else {
            // The tracker must be opened before getServices in setKeystore can return the
            // registered KeystoreAware services.
            keystoreAwareTracker = new ServiceTracker(bundle.getBundleContext(), KeystoreAware.class.getName(), null);
            keystoreAwareTracker.open();
            LOG.info("PKI manager is ready");
        }
    }

    /**
     * Builds a SCEP client carrying the given credentials and asks the CA for its capabilities;
     * the credentials reach the server only through that request, and the result is the strongest
     * digest the CA advertises. Failures to build the client or fetch capabilities propagate as
     * exceptions.
     */
    @Override
    public MessageDigest loginPKIServer(String username, String password) throws Exception {

        final Map<String, String> authParams = new HashMap<String, String>();
        authParams.put("username", username);
        authParams.put("password", password);

        Client client = initScepClient(authParams);
        Capabilities capabilities = client.getCaCapabilities();

        return capabilities.getStrongestMessageDigest();
    }

    /**
     * The pair is used twice later: for the self-signed certificate and again in enrol, where its
     * private key signs the SCEP request.
     */
    @Override
    public KeyPair createKeyPair() throws GeneralSecurityException {
        return PKIUtils.createKeyPair();
    }

    @Override
    public X509Certificate createSelfSignedCertificate(X500Principal subject, KeyPair keyPair,
            Date notBefore, Date notAfter) throws GeneralSecurityException {
        return PKIUtils.createSelfSignedCertificate(subject, keyPair, notBefore, notAfter);
    }

    /**
     * Returns the issued chain ordered from the certificate whose subject equals the self-signed
     * certificate's subject toward its issuers; with fewer than two certificates in the response
     * the list is returned as received. Certificates that do not link into that chain are left out
     * of the result.
     */
    @Override
    public List<? extends Certificate> enrol(X509Certificate selfSignedCert, KeyPair keyPair,
            String subscriberId, String certificateRevocationPassword, Map<String, String> authenticationParams)
            throws GeneralSecurityException, URISyntaxException, IOException, KeystoreException {

        // authenticationParams may be null, in which case the client is built without any
        // authorization settings.
        final Client client = initScepClient(authenticationParams);
        LOG.debug("HttpClient initialized. Enroling X509 cert...");


        // create certificate signing request (CSR) for enrolling through SCEP protocol

        final PKCS10CertificationRequest csr = PKIUtils.createCsr(selfSignedCert, keyPair, subscriberId,
                certificateRevocationPassword);


        // send csr request to PKI server

        final EnrollmentResponse response;

        try {

            // Client and transaction errors are both rewrapped as IOException so callers deal with
            // a single transport failure type.
            response = client.enrol(selfSignedCert, keyPair.getPrivate(), csr);

        } catch (ClientException e) {
            throw new IOException("SCEP-client exception", e);
        } catch (TransactionException e) {
            throw new IOException("SCEP transaction exception", e);
        }


        // process SCEP server's response

        if (response.isFailure()) {

            LOG.warn("Certificate enrollment failed: {}", response.getFailInfo());

            // FailInfo mapping: badCertId means this subject was enrolled before and becomes a
            // KeystoreException with a message key and the subject name; badRequest is reported as
            // an authorization failure; badMessageCheck and every other code become IOException.
            switch (response.getFailInfo()) {
            case badCertId:
                throw new KeystoreException("pki.error.certificate.dublication", new String[] { selfSignedCert
                        .getSubjectX500Principal().getName() }, "Certificate has been enrolled previously", null);
            case badMessageCheck:
                throw new IOException("Some error on server");
            case badRequest:
                throw new GeneralSecurityException("Anauthorezied access to PKI server");

            default:
                throw new IOException("Certificate enrollment failed with unknown reason. SCEP FailInfo: "
                        + response.getFailInfo());
            }

        } else {

            try {

                final CertStore certStore = response.getCertStore();

                // A success response without a certificate store becomes IllegalStateException,
                // which the catch at the end of this block logs before rethrowing.
                if (certStore == null) {
                    throw new IllegalStateException("Certificate store is not found in response from PKI server");
                }

                LOG.debug("Certificate chain size in SCEP response: {}", certStore.getCertificates(null).size());

                // Passing null as the selector returns every certificate in the store.
                final Collection<? extends Certificate> certCollection = certStore.getCertificates(null);

                final List<? extends Certificate> certList = new ArrayList<Certificate>(certCollection);

                // Zero or one certificate needs no ordering.
                if (certList.size() < 2) {
                    return certList;
                }

                LOG.debug("Ordering certificate chain...");

                final List<X509Certificate> chainList = new ArrayList<X509Certificate>();

                X500Principal certIssuer = null;

                final X500Principal subjectX500Principal = selfSignedCert.getSubjectX500Principal();

                // Finds the end-entity certificate by subject. Removing it from certList inside
                // the for-each works only because the loop breaks right away; without the break
                // the next iteration step would throw ConcurrentModificationException.
                for (Certificate o : certList) {

                    final X509Certificate theCert = (X509Certificate) o;

                    if (!theCert.getSubjectX500Principal().equals(selfSignedCert.getSubjectX500Principal())) {
                        continue;
                    }

                    LOG.debug("Subject at 0: {}", theCert.getSubjectX500Principal().getName());
                    certIssuer = theCert.getIssuerX500Principal();
                    chainList.add(theCert);

                    certList.remove(theCert);

                    break;
                }

                boolean iterationSuccessfull;

                // Each pass scans the remaining certificates for the one whose subject equals the
                // current issuer, appends it and moves certIssuer up one level; passes repeat
                // until one adds nothing.
                do {

                    // If no end-entity certificate was found, certIssuer is still null and an
                    // empty list is returned; an empty certList means the chain is complete.
                    if (certList.isEmpty() || (certIssuer == null)) {
                        return chainList;
                    }

                    // Scanning a copy lets certList shrink while the scan is running.
                    final List<? extends Certificate> tempcerts = new ArrayList<Certificate>(certList);
                    iterationSuccessfull = false;

                    for (Certificate o : tempcerts) {

                        final X509Certificate theCert = (X509Certificate) o;

                        // Example: response [root, leaf, intermediate]. The first loop takes leaf
                        // (issuer intermediate); the next pass skips root, takes intermediate and
                        // sets the issuer to root; the following pass takes root; certList is then
                        // empty and [leaf, intermediate, root] is returned.
                        if (theCert.getSubjectX500Principal().equals(certIssuer)) {

                            chainList.add(theCert);
                            certIssuer = theCert.getIssuerX500Principal();

                            // Removing each matched certificate also ends the chain at a
                            // self-signed root: its issuer equals its own subject, but it is no
                            // longer in certList to be matched again.
                            certList.remove(theCert);
                            iterationSuccessfull = true;
                        }
                    }
                } while (iterationSuccessfull);

                return chainList;
            } catch (IllegalStateException ex) {
                LOG.error("Non-success response from SCEP service");
                throw ex;
            }
        }
    }

    public void setEnrollmentUrl(URL url) {
        this.enrollmentUrl = url;
    }

    /**
     * Throws MalformedURLException on unparsable input, leaving the previous URL in place.
     */
    public void setEnrollmentUrlAsString(String urlAsString) throws MalformedURLException {
        this.enrollmentUrl = new URL(urlAsString);
    }

    public void setEnrollmentProtocol(String protocol) {
        this.enrollmentProtocol = "scep";
    }

    public void setEnrollmentAuthUrl(URL url) {
        this.enrollmentAuthUrl = url;
    }

    /**
     * A blank string leaves the current auth URL untouched, so this setter cannot clear it.
     */
    public void setEnrollmentAuthUrlAsString(String authUrlAsString) throws MalformedURLException {
        if (StringUtils.isNotBlank(authUrlAsString)) {
            this.enrollmentAuthUrl = new URL(authUrlAsString);
        }
    }

    /**
     * Blank names are ignored; while the field stays null, initScepClient falls back to
     * "username".
     */
    public void setEnrollmentAuthUsernameField(String fieldName) {
        if (StringUtils.isNotBlank(fieldName)) {
            this.enrollmentAuthUsernameField = fieldName;
        }
    }

    /**
     * Blank names are ignored; while the field stays null, initScepClient falls back to
     * "password".
     */
    public void setEnrollmentAuthPasswordField(String fieldName) {
        if (StringUtils.isNotBlank(fieldName)) {
            this.enrollmentAuthPasswordField = fieldName;
        }
    }

    /**
     * There is no blank check here: an empty string has no protocol and fails with
     * MalformedURLException.
     */
    public void setHostListingUrlAsString(String hostListingUrlAsString) throws MalformedURLException {
        this.hostListingUrl = new URL(hostListingUrlAsString);
    }

    /**
     * A null hostname disables the proxy; otherwise HttpHost takes port and scheme as given.
     */
    public void setProxyHost(String hostname, int port, String scheme) {

        if (hostname == null) {
            proxyHost = null;
        } else {
            proxyHost = new HttpHost(hostname, port, scheme);
        }
    }

    /**
     * A null scheme makes HttpHost use http.
     */
    public void setProxyHost(String hostname, int port) {
        setProxyHost(hostname, port, null);
    }

    /**
     * Port -1 lets HttpHost use the default port of its scheme.
     */
    public void setProxyHost(String hostname) {
        setProxyHost(hostname, -1, null);
    }

    /**
     * A null username clears the credentials; the password is used only when a username is given.
     */
    public void setProxyCredentials(String proxyUsername, String proxyPassword) {

        if (proxyUsername == null) {
            proxyCredentials = null;
        } else {
            proxyCredentials = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
        }
    }

    /**
     * The first certificate of certChain must belong to keyPair: it receives the localKeyId that
     * ties it to the private key bag, and its CN is read for the log line. The keystore password
     * both encrypts the key bag and keys the MAC over the file; null is treated as an empty
     * password.
     */
    @Override
    public byte[] createPKCS12Keystore(Collection<? extends Certificate> certChain, KeyPair keyPair, String keystorePassword)
            throws Exception {
        // validate certificate chain
        if ((certChain == null) || certChain.isEmpty()) {
            throw new IllegalArgumentException("PKCS#12 file can't be created with empty certificate chain");
        }

        // The preferences service is checked although this method only builds bytes in memory, so
        // an unbound service fails the call before any work is done.
        if (preferencesService == null) {
            throw new IllegalStateException("Preferences service is not bounded yet by OSGi");
        }

        // Copying into an X509Certificate array throws ArrayStoreException if the chain holds
        // another certificate type.
        final X509Certificate[] certs = certChain
                .toArray(new X509Certificate[0]);

        final JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
        final PKCS12PfxPduBuilder pfxPduBuilder = new PKCS12PfxPduBuilder();

        if (keystorePassword == null) {
            keystorePassword = "";
        }
        final char[] passwd = keystorePassword.toCharArray();

        // The private key goes into a shrouded bag encrypted with PKCS#12 PBE using SHA-1 and
        // three-key triple DES in CBC mode, keyed from passwd.
        PKCS12SafeBagBuilder keyBagBuilder = new JcaPKCS12SafeBagBuilder(keyPair.getPrivate(),
                new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
                        new CBCBlockCipher(new DESedeEngine())).build(passwd));
        // The localKeyId is the subject key identifier of the public key; the same value on the
        // first certificate bag lets a reader pair the key with that certificate.
        keyBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
                extUtils.createSubjectKeyIdentifier(keyPair.getPublic()));

        // add primary private key
        pfxPduBuilder.addData(keyBagBuilder.build());


        if (LOG.isDebugEnabled()) {

            LOG.debug("Looking for CN in certificate chain of {} certificates", certs.length);

            for (int i = 0; i < certs.length; i++) {
                LOG.debug("{} : {}", i, certs[i].getSubjectX500Principal().getName());
            }
        }


        // Only index 0 gets the localKeyId attribute; the other certificates are added as plain
        // certificate bags in chain order.
        for (int i = 0; i < certs.length; i++) {

            final PKCS12SafeBagBuilder certBagBuilder = new JcaPKCS12SafeBagBuilder(certs[i]);

            if (i == 0) {
                // link local certificate with private key
                certBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
                        extUtils.createSubjectKeyIdentifier(keyPair.getPublic()));
            }

            final PKCS12SafeBag bag = certBagBuilder.build();
            pfxPduBuilder.addData(bag);
        }


        // create final pfx
        final PKCS12PfxPdu pfx = pfxPduBuilder.build(new BcPKCS12MacCalculatorBuilder(), passwd);
        // The PFX is converted to its ASN.1 primitive so that getEncoded below yields the file
        // bytes.
        final ASN1Primitive pfxASN1 = pfx.toASN1Structure().toASN1Primitive();


        // extract FQDN from enrolled cert

        final X500Name subject = X500Name.getInstance(certs[0].getSubjectX500Principal().getEncoded());
        // Only the first CN RDN and its first attribute value are used.
        final RDN[] rdns = subject.getRDNs(BCStyle.CN);

        // A subject without CN aborts the call even though the keystore bytes are already built.
        if (rdns.length == 0) {
            throw new IllegalStateException("Enrolled certificate doesn't contain any Canonical Name (CN)");
        }

        final RDN rdnCN = rdns[0];
        final String certFqdn = rdnCN.getFirst().getValue().toString();
        final byte[] keystoreBytes = pfxASN1.getEncoded();

        LOG.debug("Checking keystore integrity...");

        // Parses the bytes back with the JDK PKCS12 keystore and reads the chain of the first
        // alias; a keystore with no aliases fails in nextElement with NoSuchElementException. Any
        // failure is logged and rethrown as is.
        try {
            final KeyStore ks = KeyStore.getInstance("PKCS12");
            final ByteArrayInputStream bis = new ByteArrayInputStream(keystoreBytes);
            ks.load(bis, null);

            String alias = ks.aliases().nextElement();
            LOG.debug("Keystore keeps certificate chain of {} certificate(s)", ks.getCertificateChain(alias).length);

        } catch (Exception e) {
            LOG.error("Keystore integrity failed", e);
            throw e;
        }


        // certFqdn serves only this log line.
        LOG.info("Keystore for {} is created", certFqdn);

        return keystoreBytes;
    }

    /**
     * The reference is published and notify is called under evtLock; notify wakes at most one
     * thread waiting on that lock.
     */
    public void bindPreferencesService(PreferencesService preferencesService, Map<String, String> props) {

        synchronized (evtLock) {
            this.preferencesService = preferencesService;
            LOG.debug("PreferencesService is linked to EnrollmentManager");
            evtLock.notify();
        }
    }

    /**
     * After this, preference-backed calls throw or return null until the service is bound again.
     */
    public void unbindPreferencesService(PreferencesService preferencesService, Map<String, String> props) {
        this.preferencesService = null;
        LOG.debug("PreferencesService is unlinked from EnrollmentManager");
    }

    /**
     * Same pattern as bindPreferencesService: assignment and notify happen under evtLock.
     */
    public void bindTunnelService(TunnelService tunnelService, Map<String, String> props) {

        synchronized (evtLock) {
            this.tunnelService = tunnelService;
            LOG.debug("tunnelService is linked to EnrollmentManager");
            evtLock.notify();
        }
    }

    public void unbindTunnelService(TunnelService tunnelService, Map<String, String> props) {
        this.tunnelService = null;
        LOG.debug("tunnelService is unlinked from EnrollmentManager");
    }

    /**
     * Unlike getUserPreferences, returns null instead of throwing when the service is unbound; it
     * also returns null when the current user has no "keystorePath" entry.
     */
    @Override
    public String getKeystorePath() {

        if (preferencesService == null) {
            LOG.error("PreferencesService is not bounded");
            return null;
        }

        final Preferences prefs = preferencesService.getUserPreferences(WindowsUtils.getCurrentWindowsUsername());
        return prefs.get("keystorePath", null);
    }

    /**
     * Opens the URI as a stream and loads it as PKCS#12; a null or empty password loads with null
     * and reads the key with an empty password. The metadata carries the CN value of the first
     * certificate of the first alias's chain as FQDN, whether a password was given, the URI, the
     * chain and the private key.
     */
    @Override
    public KeystoreMetaData getKeystoreMetaData(URI keystoreUri, String password) throws Exception {

        if (keystoreUri == null) {
            throw new IllegalArgumentException("Keystore URI is null");
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");

        char[] pass = (password == null) || (password.length() == 0) ? null : password.toCharArray();
        ks.load(keystoreUri.toURL().openStream(), pass);


        // Only the first alias is used; an empty keystore throws NoSuchElementException here.
        String alias = ks.aliases().nextElement();
        LOG.debug("Reading keystore alias: {}", alias);

        Certificate[] chain = ks.getCertificateChain(alias);

        if ((chain == null) || (chain.length == 0)) {
            throw new IllegalStateException("Certificate chain with alias:" + alias + " is empty in "
                    + keystoreUri.toString());
        }

        // chain[0] is taken as the user's certificate; a non-X.509 entry fails this cast with
        // ClassCastException.
        X509Certificate cert = (X509Certificate) chain[0];


        X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        RDN[] rdns = subject.getRDNs(BCStyle.CN);

        if (rdns.length == 0) {
            throw new IllegalStateException("User's certificate doesn't contain any Canonical Name (CN)");
        }

        RDN rdnCN = rdns[0];
        AttributeTypeAndValue atav = rdnCN.getFirst();

        if (atav == null) {
            throw new IllegalStateException("CN attribute typeAndValue is null");
        }

        LOG.debug("CN type : {}", atav.getType().toString());

        String fqdn = atav.getValue().toString();

        KeystoreMetaData kmd = new KeystoreMetaData();
        kmd.setFqdn(fqdn);
        // Example: password "" gives keystoreProtected false and the key is read with ""; password
        // "s3" gives true and the key is read with "s3".
        kmd.setKeystoreProtected((password != null) && (password.length() != 0));
        kmd.setKeystoreUri(keystoreUri);
        kmd.setCertificateChain(chain);

        LOG.debug("Reading key [{}] from keystore. Aliases: ", alias, Collections.list(ks.aliases()));

        char[] keyPass = (password == null) || (password.length() == 0) ? "".toCharArray() : password.toCharArray();

        Key privateKey = ks.getKey(alias, keyPass);
        kmd.setKey(privateKey);

        return kmd;
    }

    /**
     * Writes each object in order through BouncyCastle's PEMWriter into pemFile, replacing its
     * content; null or empty input and a null file are rejected before the file is opened.
     */
    @Override
    public void exportToPEM(Object[] pkiObjects, File pemFile) throws Exception {


        if (pkiObjects == null) {
            throw new IllegalArgumentException("pkiObjects is null");
        }

        if (pkiObjects.length == 0) {
            throw new IllegalArgumentException("pkiObjects array is empty");
        }

        if (pemFile == null) {
            throw new IllegalArgumentException("pemFile is null");
        }

        final PEMWriter pemWriter = new PEMWriter(new FileWriter(pemFile));

        for (Object obj : pkiObjects) {
            pemWriter.writeObject(obj);
        }

        pemWriter.flush();
        pemWriter.close();
    }


    /**
     * Same encoding as exportToPEM but in memory; an empty array is accepted here and yields an
     * empty result. The text becomes bytes in the platform default charset.
     */
    @Override
    public byte[] formatToPEM(Object[] pkiObjects) throws Exception {

        if (pkiObjects == null) {
            throw new IllegalArgumentException("pkiObjects is null");
        }

        StringWriter writer = new StringWriter();
        final PEMWriter pemWriter = new PEMWriter(writer);

        for (Object obj : pkiObjects) {
            pemWriter.writeObject(obj);
        }

        pemWriter.flush();
        pemWriter.close();

        return writer.toString().getBytes();
    }

    /**
     * Preferences are keyed by the current Windows user name, so each OS user has a separate
     * keystore entry; throws while the service is unbound.
     */
    protected Preferences getUserPreferences() {

        if (preferencesService == null) {
            throw new IllegalStateException("PreferencesService in not yet binded to CertificateEnroller");
        }

        String username = WindowsUtils.getCurrentWindowsUsername();

        return preferencesService.getUserPreferences(username);
    }

    /**
     * Stores the keystore only after a dry run shows it can be parsed and survives OS encryption,
     * hex encoding, hex decoding and OS decryption unchanged; it then saves the OS-encrypted input
     * as hex under "keystoreBytes", flushes, and notifies KeystoreAware services on a separate
     * thread.
     */
    @Override
    public void setKeystore(byte[] keystoreBytes) throws IllegalStateException, OperationSystemException,
            KeystoreException {

        if (keystoreBytes == null) {
            throw new IllegalArgumentException("keystorebytes are null");
        }

        LOG.debug("Saving new keystore... Test reading bytes [{}] as keystore", keystoreBytes.length);

        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            LOG.debug("Keystore security provider: {}", ks.getProvider().getName());

            ByteArrayInputStream bis = new ByteArrayInputStream(keystoreBytes);
            // Parsed with a null password; bytes that cannot be loaded this way end as the
            // pki.error.pkcs12keystore.test exception below.
            ks.load(bis, null);

            String alias = ks.aliases().nextElement();
            LOG.debug("Reading keystore alias: {}", alias);

            Certificate[] chain = ks.getCertificateChain(alias);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Uploaded keystore has {} certificates:", chain.length);
                for (int i = 0; i < chain.length; i++) {
                    LOG.debug("{} : {}", i, ((X509Certificate) chain[i]).getSubjectX500Principal().getName());
                }
            }

            // test encryption of keystore bytes with Windows native tools

            LOG.debug("Test keystore encryption with OS capabilities...");

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The round trip compares this re-serialized form, not the caller's bytes, so encoding
            // differences between the input and the JDK writer do not affect the check.
            ks.store(bos, "".toCharArray());
            byte[] unprotectedBytes = bos.toByteArray();

            final byte[] protectedBytes;

            try {
                protectedBytes = WindowsUtils.cryptByOperatingSystem(unprotectedBytes);
                LOG.debug("Test keystore encryption - OK");
            } catch (OperationSystemException e) {
                throw new KeystoreException("pki.error.pkcs12keystore.crypting", e.getMessage(), e);
            }

            // Hex is the form kept in preferences, so the test encodes and decodes it the same way
            // getKeystore does.
            final String protectedString = Hex.encodeHexString(protectedBytes);




            // HEX-decode test
            LOG.debug("Now trying to decrypt keystore....");



            byte[] cryptedBytes;

            try {
                cryptedBytes = Hex.decodeHex(protectedString.toCharArray());
                LOG.debug("Crypted bytes are HEX-decoded - OK");
            } catch (DecoderException e) {
                throw new KeystoreException("pki.error.pkcs12keystore.hexdecoding", e.getMessage(), e);
            }


            // decryption test

            LOG.debug("Test keystore decryption with OS capabilities...");

            byte[] decryptedBytes;

            try {
                decryptedBytes = WindowsUtils.decryptByOperatingSystem(cryptedBytes);
                LOG.debug("Test keystore decryptioin - OK");

            } catch (OperationSystemException e) {
                throw new KeystoreException("pki.error.pkcs12keystore.decrypting", e.getMessage(), e);
            }

            // Any difference between the re-serialized and the decrypted bytes rejects the
            // keystore.
            if (!Arrays.equals(unprotectedBytes, decryptedBytes)) {

                LOG.error("keystore[{}] ->crypt --> decrypt ---> keystore[{}] has failed!", keystoreBytes.length,
                        decryptedBytes.length);

                throw new KeystoreException("pki.error.pkcs12keystore.creation",
                        "Creation procedure check has failed", null);
            }

            // everything is ok

        } catch (Exception e) {
            // This catch also wraps the KeystoreExceptions thrown above, so callers always see
            // pki.error.pkcs12keystore.test with the specific failure as its cause.
            throw new KeystoreException("pki.error.pkcs12keystore.test", "Failed to test keystore from bytes", e);
        }

        // storing encrypted keystore in the preferences
        final Preferences userPref = getUserPreferences();
        // The caller's original bytes, not the re-serialized test copy, are encrypted and stored;
        // an OperationSystemException here propagates unwrapped, and an unbound preferences
        // service has already thrown on the line above.
        final byte[] protectedBytes = WindowsUtils.cryptByOperatingSystem(keystoreBytes);

        userPref.put("keystoreBytes", Hex.encodeHexString(protectedBytes));

        try {

            // Flushing comes before notification, so listeners are told only after the new value
            // has been written to the backing store.
            userPref.flush();

            if (keystoreAwareTracker != null) {

                // getServices returns null when nothing is tracked; the array is fixed before the
                // thread starts, so services registered later are not notified.
                final Object[] keystoreAwares = keystoreAwareTracker.getServices();

                if ((keystoreAwares != null) && (keystoreAwares.length > 0)) {

                    LOG.debug("notifing about updated keystore {} awares", keystoreAwares.length);
                    // Listeners run on a new thread so setKeystore returns without waiting for
                    // them; an exception thrown by one listener ends the loop for those after it.
                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            for (Object oKa : keystoreAwares) {
                                KeystoreAware ka = (KeystoreAware) oKa;
                                ka.onKeystoreUpdate();
                            }
                        }
                    }, "KeystoreAware Thread");

                    t.start();


                } else {
                    LOG.warn("No awares about keystore changing...");
                }

            } else {
                LOG.warn("Certificate enroller has no tracker for KeystoreAware");
            }

        } catch (BackingStoreException e) {
            LOG.error("Failed to save keystore: {}", e.getMessage());
            // A failed flush is reported as IllegalStateException, and no listener is notified.
            throw new IllegalStateException("Failed to flush preferences", e);
        }
    }

    /**
     * Reverses setKeystore's storage: hex-decodes the current user's "keystoreBytes" entry and
     * decrypts it with the OS. A missing entry or invalid hex becomes IllegalStateException, while
     * OS decryption errors propagate as OperationSystemException.
     */
    @Override
    public byte[] getKeystore() throws IllegalStateException, OperationSystemException {

        final Preferences userPref = getUserPreferences();
        final String keystoreString = userPref.get("keystoreBytes", null);

        if (keystoreString == null) {
            throw new IllegalStateException("Keystore in preferences is null");
        }

        try {
            final byte[] cryptedBytes = Hex.decodeHex(keystoreString.toCharArray());
            return WindowsUtils.decryptByOperatingSystem(cryptedBytes);
        } catch (DecoderException e) {
            throw new IllegalStateException("Keystore string is currpted in preferences: failed to decode HEX to bytes",
                    e);
        }
    }

    /**
     * Builds metadata from the stored keystore: it is loaded without a password and the key is
     * read with an empty password, so keystoreProtected is false, no URI is set and the raw
     * keystore bytes are included.
     */
    @Override
    public KeystoreMetaData getKeystoreMetaData() throws Exception {

        KeyStore ks = KeyStore.getInstance("PKCS12");

        final byte[] keystoreBytes = getKeystore();

        if (keystoreBytes == null) {
            throw new IllegalStateException("No keystore for current user");
        }

        LOG.debug("Reading keystore - {} bytes from Preferences Service", keystoreBytes.length);

        ByteArrayInputStream bis = new ByteArrayInputStream(keystoreBytes);
        ks.load(bis, null);


        LOG.debug("Keystore aliases: {}", StringUtils.join(Collections.list(ks.aliases()), ", "));

        // As in the URI variant, only the first alias is used.
        String alias = ks.aliases().nextElement();
        LOG.debug("Reading keystore alias: {}", alias);

        Certificate[] chain = ks.getCertificateChain(alias);

        if ((chain == null) || (chain.length == 0)) {
            throw new IllegalStateException("Certificate chain with alias:" + alias + " is empty");
        }

        if (LOG.isDebugEnabled()) {

            LOG.debug("Reading certificate chain [{}] from keystore..", chain.length);

            for (int i = 0; i < chain.length; i++) {
                LOG.debug("{}: {}", i, ((X509Certificate) chain[i]).getSubjectX500Principal().getName());
            }
        }


        // chain[0] is taken as the user's certificate; its CN value becomes the FQDN below.
        X509Certificate cert = (X509Certificate) chain[0];


        X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        RDN[] rdns = subject.getRDNs(BCStyle.CN);

        if (rdns.length == 0) {
            throw new IllegalStateException("User's certificate doesn't contain any Canonical Name (CN)");
        }

        RDN rdnCN = rdns[0];
        AttributeTypeAndValue atav = rdnCN.getFirst();

        if (atav == null) {
            throw new IllegalStateException("CN attribute typeAndValue is null");
        }

        LOG.debug("CN type : {}", atav.getType().toString());

        String fqdn = atav.getValue().toString();

        KeystoreMetaData kmd = new KeystoreMetaData();
        kmd.setFqdn(fqdn);
        kmd.setKeystoreProtected(false);
        kmd.setKeystoreUri(null);
        kmd.setCertificateChain(chain);
        kmd.setKeystoreBytes(keystoreBytes);

        LOG.debug("Reading key [{}] from keystore. Aliases: ", alias, Collections.list(ks.aliases()));

        char[] keyPass = "".toCharArray();

        Key privateKey = ks.getKey(alias, keyPass);
        kmd.setKey(privateKey);

        return kmd;
    }


    protected Client initScepClient(Map<String, String> authenticationParams) throws URISyntaxException,
            GeneralSecurityException, IOException {

        // The CA certificate is accepted only when the default trust store holds it
        final X509TrustManager trustManager = (X509TrustManager) WebUtils.getDefaultTrustManagers()[0];
        final CallbackHandler cbh = new DefaultCallbackHandler(new CertificateVerifier() {
            @Override
            public boolean verify(X509Certificate caCertificate) {
                // Membership relies on X509Certificate.equals, which compares encoded forms, so
                // only a byte-identical CA certificate from the first default trust manager's
                // accepted issuers is accepted.
                return Arrays.asList(trustManager.getAcceptedIssuers()).contains(caCertificate);
            }
        });
        // The callback handler with the verifier decides whether the CA certificate returned by
        // the server is accepted.
        final Client client = new Client(enrollmentUrl, cbh);

        if (proxyHost != null) {
            LOG.debug("Enrolling certificate through proxy {}", proxyHost);
            client.setProxy(proxyHost, proxyCredentials);
        }

        // Null parameters mean no authorization is configured; a non-null map lacking either
        // "username" or "password" is rejected.
        if (authenticationParams != null) {

            if (!authenticationParams.containsKey("username") || !authenticationParams.containsKey("password")) {
                throw new IllegalStateException(
                        "username and password MUST be specified in authentication parameters if SCEP"
                                + " service requires authentication");
            }

            final String username = authenticationParams.get("username");
            final String password = authenticationParams.get("password");

            String authUrl = authenticationParams.get("authUrl");

            // URL precedence: the "authUrl" parameter, then the configured enrollmentAuthUrl; with
            // neither, basic authorization is used.
            if ((authUrl == null) && (enrollmentAuthUrl != null)) {
                authUrl = enrollmentAuthUrl.toURI().toString();
            }


            if (authUrl != null) { // form-based authorization

                LOG.debug("Form authorization on SCEP service");

                Map<String, String> authParams = new HashMap<String, String>();

                // Field name precedence for both fields: parameter, configured field, then the
                // literal default. Example: no "authUsernameField" parameter and
                // enrollmentAuthUsernameField "login" gives the form field login=<username>, while
                // the password is sent under "password" if nothing else is set.
                String usernameField = authenticationParams.get("authUsernameField");

                if (usernameField == null) {
                    usernameField = enrollmentAuthUsernameField;
                }

                if (usernameField == null) {
                    usernameField = "username";
                }

                authParams.put(usernameField, username);

                String passwordField = authenticationParams.get("authPasswordField");

                if (passwordField == null) {
                    passwordField = enrollmentAuthPasswordField;
                }

                if (passwordField == null) {
                    passwordField = "password";
                }

                authParams.put(passwordField, password);

                LOG.debug("Authentication parameters: {}", authParams.keySet());

                client.setTargetAuthorizationParameters(authParams);
                client.setTargetAuthorizationUrl(authUrl);

            } else { // basic-auth

                LOG.debug("Basic authorization on SCEP service");

                Map<String, String> authParams = new HashMap<String, String>();
                // Basic authorization is passed to the client under these two fixed keys instead
                // of form field names.
                authParams.put("basicAuthorizationUsername", username);
                authParams.put("basicAuthorizationPassword", password);

                client.setTargetAuthorizationParameters(authParams);
            }
        }


        try {

            // The client is given the HTTPS client built by WebUtils; ClientException is rewrapped
            // so callers only handle IOException.
            client.initHttpClient(WebUtils.getConfiguredHttpsClient());
        } catch (ClientException e) {
            throw new IOException("SCEP-client exception", e);
        }

        return client;
    }

    /**
     * Fetches the user's host listing from hostListingUrl with basic credentials and unmarshals
     * the XML body into UserInfo. A 401 becomes GeneralSecurityException; other non-200 codes and
     * JAXB setup errors become IOException, which is logged with the username and rethrown.
     */
    public UserInfo getUserInfo(String username, String password) throws GeneralSecurityException, IOException {

        if (hostListingUrl == null) {
            throw new IllegalStateException("hostListingUrl is null");
        }

        // The cast requires WebUtils to return an AbstractHttpClient, whose credentials provider
        // receives the user's credentials below.
        AbstractHttpClient httpClient = (AbstractHttpClient) WebUtils.getConfiguredHttpsClient();

        HttpHost targetHost = new HttpHost(hostListingUrl.getHost(), hostListingUrl.getPort(),
                hostListingUrl.getProtocol());

        // Credentials are scoped to the listing host, port and scheme; URL.getPort gives -1 when
        // the URL has no explicit port.
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(targetHost),
                new UsernamePasswordCredentials(username, password));


        AuthCache authCache = new BasicAuthCache();
        authCache.put(targetHost, new BasicScheme(ChallengeState.TARGET));

        HttpGet httpGet;

        try {
            httpGet = new HttpGet(hostListingUrl.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("hostListingUrl is wrong URI: " + hostListingUrl.toString());
        }

        try {

            HttpResponse response = httpClient.execute(httpGet);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {

                // The 401 case is a GeneralSecurityException, so the IOException catch below
                // neither logs nor wraps it.
                if (statusCode == HttpStatus.SC_UNAUTHORIZED) {

                    throw new GeneralSecurityException("Wrong credentials");
                }

                LOG.warn("Failed to get correct answer from server. Http response code: {}", statusCode);
                throw new IOException("Wrong http response. Code: " + statusCode);
            }

            try {

                // The context is built from UserInfo's package with this class's class loader, so
                // JAXB resolves that package's classes through the loader that loaded this class.
                JAXBContext xmlContext = JAXBContext.newInstance(UserInfo.class.getPackage().getName(), getClass()
                        .getClassLoader());

                Unmarshaller unmarshaller = xmlContext.createUnmarshaller();

                HttpEntity entity = response.getEntity();
                UserInfo userInfo = (UserInfo) unmarshaller.unmarshal(entity.getContent());

                // Consuming the entity reads any remaining content and closes its stream.
                EntityUtils.consume(entity);

                return userInfo;

            } catch (JAXBException e) {
                // Rewrapped as IOException, this also passes through the logging catch below.
                throw new IOException("Can't create JAXB", e);
            }
        } catch (IOException e) {
            LOG.error("Failed to get host list for user {} - {}", username, e.getMessage());
            throw e;
        }
    }
}
