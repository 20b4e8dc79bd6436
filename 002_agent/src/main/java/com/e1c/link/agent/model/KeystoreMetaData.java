/*
 * Carries what is known about one keystore: a host name, its location as a URI, protection and
 * auto-open flags, the loaded key and certificate chain, and optionally the raw keystore bytes.
 * The URI can be read back either as a URL or as a location string for display.
 */
package com.e1c.link.agent.model;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.Key;
import java.security.cert.Certificate;

public class KeystoreMetaData
{
	private String fqdn;
	private URI keystoreUri;
	private boolean keystoreProtected;
	private boolean autoOpen;
	private Key key;
	private Certificate[] certificateChain;
	private byte[] keystoreBytes;
	
	public String getFqdn()
	{
		return fqdn;
	}
	public void setFqdn(String fqdn)
	{
		this.fqdn = fqdn;
	}
	public URI getKeystoreUri()
	{
		return keystoreUri;
	}
	public void setKeystoreUri(URI keystoreUri)
	{
		this.keystoreUri = keystoreUri;
	}
	public boolean isKeystoreProtected()
	{
		return keystoreProtected;
	}
	public void setKeystoreProtected(boolean keystoreProtected)
	{
		this.keystoreProtected = keystoreProtected;
	}
	public boolean isAutoOpen()
	{
		return autoOpen;
	}
	public void setAutoOpen(boolean autoOpen)
	{
		this.autoOpen = autoOpen;
	}
	
	public void setKeystoreBytes(byte[] bytes)
	{
		this.keystoreBytes = bytes;
	}
	public byte[] getKeystoreBytes()
	{
		return keystoreBytes;
	}
	
	/**
	 * Returns null when no URI is set or when toURL reports a malformed URL.
	 */
	public URL getKeystoreUrl()
	{
		if(this.keystoreUri != null)
		try
		{
			return this.keystoreUri.toURL();
		}
		catch (MalformedURLException e)
		{
			return null;
		}
		return null;
	}
	
	public String getKeystoreLocation()
	{
		if(this.keystoreUri == null)
		{
			return null;
		}
		// URIs with no scheme or a non-file scheme come back as their own text; file URIs become
		// an absolute filesystem path.
		final String scheme = this.keystoreUri.getScheme();
		if(scheme == null)
		{
			return keystoreUri.toString();
		}
		else if(scheme.toLowerCase().startsWith("file"))
		{
			try
			{
				// The File constructor rejects file URIs it cannot map to a path, such as ones
				// with an authority or query, and those give null here.
				File f = new File(this.keystoreUri);
				return f.getAbsolutePath();
			}
			catch (IllegalArgumentException e)
			{
				// silently ignore
			}
			return null;
		}
		else
		{
			return keystoreUri.toString();
		}
	}
	public Key getKey()
	{
		return key;
	}
	public void setKey(Key privateKey)
	{
		this.key = privateKey;
	}
	public Certificate[] getCertificateChain()
	{
		return certificateChain;
	}

	public void setCertificateChain(Certificate[] certificateChain)
	{
		this.certificateChain = certificateChain;
	}
}
