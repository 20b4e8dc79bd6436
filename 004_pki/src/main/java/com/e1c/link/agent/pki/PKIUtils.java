package com.e1c.link.agent.pki;

import com.e1c.link.CertificateInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Keys, self-signed certificates and certificate signing requests of the agent.
 */
public class PKIUtils {

    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /** Validity of a self-signed certificate given no end date */
    private static final long DEFAULT_VALIDITY = TimeUnit.DAYS.toMillis(365);

    public static KeyPair createKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        generator.initialize(KEY_SIZE, new SecureRandom());
        return generator.generateKeyPair();
    }

    /**
     * Self-signed certificate of the key pair; a null start is now and a null end a year after
     * the start.
     */
    public static X509Certificate createSelfSignedCertificate(X500Principal subject, KeyPair keyPair,
            Date notBefore, Date notAfter) throws GeneralSecurityException {
        Date start = notBefore != null ? notBefore : new Date();
        Date end = notAfter != null ? notAfter : new Date(start.getTime() + DEFAULT_VALIDITY);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(System.currentTimeMillis()), start, end, subject, keyPair.getPublic());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(keyPair)));
    }

    /**
     * Signing request for the subject and key of the certificate, with the subscriber id as an
     * extension and the revocation password as the challenge password, each only when given.
     */
    public static PKCS10CertificationRequest createCsr(X509Certificate cert, KeyPair keyPair, String subscriberId,
            String challengePassword) throws GeneralSecurityException {
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
                cert.getSubjectX500Principal(), keyPair.getPublic());
        if (challengePassword != null) {
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
                    new DERPrintableString(challengePassword));
        }
        if (subscriberId != null) {
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            try {
                extensions.addExtension(new ASN1ObjectIdentifier(CertificateInfo.E1C_itsSubscriber_ASN1_OID), false,
                        new DERUTF8String(subscriberId));
            } catch (IOException e) {
                throw new GeneralSecurityException(e);
            }
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
        }
        return builder.build(signer(keyPair));
    }

    private static ContentSigner signer(KeyPair keyPair) throws GeneralSecurityException {
        try {
            return new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate());
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
