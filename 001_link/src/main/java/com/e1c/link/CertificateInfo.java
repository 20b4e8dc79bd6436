/*
 * Exposes a certificate thumbprint; the second OID constant appends ".4" to the first.
 */
package com.e1c.link;

public interface CertificateInfo {
	final static String E1C_ASN1_OID="1.2.643.2.39";
	final static String E1C_itsSubscriber_ASN1_OID=E1C_ASN1_OID+".4";
	/**
	 * @return the thumbprint
	 */
	public String getThumbprint();
}
