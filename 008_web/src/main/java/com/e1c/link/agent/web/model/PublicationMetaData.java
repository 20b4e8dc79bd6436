/*
 * Carries the data shown to a user about one publication: connection string, version, published
 * name, host name, web path and its previous value, HTTP and HTTPS ports, an error text and
 * display flags. setWebPath normalizes the path through WebUtils before storing it.
 * getEncodedWebPath builds a URL-encoded form from that stored value on each call. getIbProtocol
 * works out the protocol name from the connection string through E1CUtils on each call, rather
 * than storing it.
 */
package com.e1c.link.agent.web.model;

import com.e1c.link.agent.common.E1CUtils;
import com.e1c.link.agent.common.WebUtils;

import java.io.UnsupportedEncodingException;

import javax.validation.constraints.Pattern;

import org.springframework.web.util.UriUtils;

/**
 * Contains data to show for user
 *
 */
public class PublicationMetaData
{
	private String connectionString;
	private String version;
	private String webIbName;
	private String fqdn;
	
    /**
     * The pattern accepts an optional leading slash followed by 1 to 139 characters. It is checked
     * only when bean validation runs, and it applies to the value as stored after setWebPath has
     * normalized it.
     */
    @Pattern(regexp="^[/]?.{1,139}")
	private String webPath;
	/**
	 * Unlike webPath, the previous path is stored exactly as given, without normalization.
	 */
	private String oldWebPath;
	
	private int httpPort;
	private int httpsPort;
	
	private String errorString;
	
	private String name;
	private boolean isLimited = false;
	private boolean isHidden = false;
	private boolean isWinAuth = false;
	
	public String getConnectionString()
	{
		return connectionString;
	}
	public void setConnectionString(String connectionString)
	{
		this.connectionString = connectionString;
	}

	public String getVersion()
	{
		return version;
	}
	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getWebIbName()
	{
		return webIbName;
	}
	public void setWebIbName(String webIbName)
	{
		this.webIbName = webIbName;
	}

	public int getHttpPort()
	{
		return httpPort;
	}
	public void setHttpPort(int port)
	{
		this.httpPort = port;
	}
	
	public int getHttpsPort()
	{
		return httpsPort;
	}
	public void setHttpsPort(int port)
	{
		this.httpsPort = port;
	}
	
	public String getWebPath()
	{
		return webPath;
	}

	public void setWebPath(String webPath)
	{
		this.webPath = WebUtils.normalizeWebPath(webPath);
	}

	public String getFqdn()
	{
		return fqdn;
	}

	public void setFqdn(String fqdn)
	{
		this.fqdn = fqdn;
	}

	public String getErrorString()
	{
		return errorString;
	}

	public void setErrorString(String errorString)
	{
		this.errorString = errorString;
	}

	public String getOldWebPath()
	{
		return oldWebPath;
	}

	public void setOldWebPath(String oldWebPath)
	{
		this.oldWebPath = oldWebPath;
	}
	
	public String getEncodedWebPath()
	{
		try
		{
			// encodePath percent-encodes characters that are not allowed in a URI path but keeps
			// the slashes, so "/my base" becomes "/my%20base". If UTF-8 were reported as
			// unsupported, the raw path would be returned instead.
			return UriUtils.encodePath(webPath, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return webPath;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isLimited()
	{
		return isLimited;
	}

	public void setLimited(boolean isLimited)
	{
		this.isLimited = isLimited;
	}

	public boolean isHidden()
	{
		return isHidden;
	}

	public void setHidden(boolean isHidden)
	{
		this.isHidden = isHidden;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The output leaves out the ports, the version, the error text and the limited and
		// Windows-auth flags.
		sb.append("Name: ").append(this.getName())
		  .append(" isHidden:").append(this.isHidden())
		  .append(" webpath:").append(this.getWebPath())
		  .append(" ConnectionString:").append(this.getConnectionString())
		  .append(" FQDN:").append(this.getFqdn())
		  .append(" Pulished under name:").append(this.getWebIbName());
		return sb.toString();
	}

	public boolean isWinAuth() {
		return isWinAuth;
	}

	public void setWinAuth(boolean isWinAuth) {
		this.isWinAuth = isWinAuth;
	}

	public String getIbProtocol()
	{
		return E1CUtils.getIbProtocol(this.connectionString).getProtocolName();
	}
}
