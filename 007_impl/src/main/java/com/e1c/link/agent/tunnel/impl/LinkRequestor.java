/*
 * Resolves which tunnel server an agent should connect to by POSTing to a dispatcher URL and
 * reading the target server from a LinkServersList XML reply. There are two request paths.
 * requestTargetServer uses HttpURLConnection and sends the build version. fetchTunnelServer uses
 * the injected Apache HttpClient and is the path getTargetServer calls. The dispatch URL and
 * HttpClient must be set through the setters before fetching, and getTargetServer caches the first
 * non-null answer in targetServer.
 */
package com.e1c.link.agent.tunnel.impl;

import com.e1c.link.agent.common.BuildVersion;
import com.e1c.link.agent.common.WebUtils;
import com.e1c.link.messages.xml.LinkServersList;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkRequestor {
    private static final Logger LOG = LoggerFactory.getLogger(LinkRequestor.class);
    /**
     * Endpoint of the dispatcher; it stays null until a setter supplies a parseable URL.
     */
    protected URL dispatchURL;
    /**
     * Cached answer; null means it has not been resolved yet or the last lookup failed.
     */
    protected String targetServer;
    protected HttpClient httpClient;

    /**
     * Returns null without any network access when no dispatch URL is set; otherwise connection,
     * HTTP and XML failures surface as IOException instead of being swallowed.
     */
    protected String requestTargetServer() throws IOException {
        if (dispatchURL==null)
            return null;

        String version = BuildVersion.getBuildVersion();

        String urlParameters =
                "version="+version;

        // The SSL settings below are installed as JVM-wide defaults on HttpsURLConnection, so they
        // apply to every HTTPS connection opened later in the process, not just this one.
        if (dispatchURL.getProtocol().equalsIgnoreCase("https")) {
            // Install the trust manager from WebUtils as the default for HTTPS connections
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, WebUtils.getDefaultTrustManagers(), new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                // Host name verifier that accepts no host name
                HostnameVerifier noHostsValid = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return false;
                    }
                };
                // Install the host name verifier as the default
                HttpsURLConnection.setDefaultHostnameVerifier(noHostsValid);

            } catch (NoSuchAlgorithmException e) {
                LOG.error("TLS protocol is not found");
                throw new IOException(e);
            } catch (KeyManagementException e) {
                throw new IOException(e);
            }
        }

        HttpURLConnection connection = (HttpURLConnection) dispatchURL.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
        connection.setRequestProperty("charset", "utf-8");
        // Content-Length counts bytes in the platform charset while writeBytes sends one byte per
        // char, so the two agree only while the version string holds single-byte characters.
        connection.setRequestProperty("Content-Length",
                Integer.toString(urlParameters.getBytes().length));
        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();

        //Get Response
        LOG.debug("Dispatcher server has returned: {}", connection.getResponseMessage());

        // For an HTTP error status HttpURLConnection throws IOException here, and it propagates to
        // the caller.
        InputStream networkInputStream = connection.getInputStream();

        try {
            // The JAXB context is rebuilt on each call from the message package using this class's
            // loader, so the LinkServersList bindings must be loadable through that loader.
            JAXBContext jc = JAXBContext.newInstance(LinkServersList.class.getPackage().getName(), getClass().getClassLoader());
            Unmarshaller u = jc.createUnmarshaller();
            LinkServersList lsList = (LinkServersList)u.unmarshal(networkInputStream);
            return lsList.getTargetServer();
        } catch (JAXBException e) {
            throw new IOException("Can't create JAXB", e);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Unlike requestTargetServer, missing configuration raises IllegalStateException, while every
     * request or parsing failure is logged and turned into null.
     */
    protected String fetchTunnelServer() {
        if (httpClient == null) {
            throw new IllegalStateException("HttpClient is not set over setHttpClient() method");
        }
        URL url = getDispatchURL();
        if (url == null) {
            throw new IllegalStateException("DispatchURL is not set over setDispatchURL() method");
        }

        HttpPost httpPost;
        try {
            httpPost = new HttpPost(url.toURI());
        } catch (URISyntaxException e1) {
            LOG.error("Wrong dispatch URL: {}", url);
            return null;
        }

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // The form body is a single fixed pair, param1=1; no version is sent on this path.
        nvps.add(new BasicNameValuePair("param1", "1"));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nvps));
        } catch (UnsupportedEncodingException e2) {
            LOG.error("Failed encode URL post", e2);
        }

        try {
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            InputStream networkInputStream = entity.getContent();

            String targetServer = null;
            try {
                JAXBContext jc = JAXBContext.newInstance(LinkServersList.class.getPackage().getName(), getClass().getClassLoader());
                Unmarshaller u = jc.createUnmarshaller();
                LinkServersList lsList = (LinkServersList)u.unmarshal(networkInputStream);
                targetServer = lsList.getTargetServer();
            } catch (JAXBException e) {
                // Wrapped as IOException only to reach the outer catch, which logs it and returns
                // null.
                throw new IOException("Can't create JAXB", e);
            } finally {
                // Consuming the entity drains the stream so the client can reuse or release the
                // connection, even when parsing failed.
                EntityUtils.consume(entity);
            }

            return targetServer;

        } catch (Exception e) {
            LOG.error("Failed to read dispatcher response", e);
            return null;
        }
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public URL getDispatchURL() {
        return dispatchURL;
    }

    public void setDispatchURL(URL url) {
        dispatchURL = url;
    }

    /**
     * On a malformed string only a warning is logged, and any earlier dispatchURL is kept.
     */
    public void setDispatchURLString(String dispatchServer) {
        try {
            dispatchURL = new URL(dispatchServer);
        } catch (MalformedURLException e) {
            LOG.warn("Wrong URL for dispathServer: {}", dispatchServer);
        }
    }

    public String getDispatchURLString() {
        return dispatchURL!=null ?dispatchURL.toString() : null;
    }

    /**
     * Resolves lazily through fetchTunnelServer. A null result is not cached, so every later call
     * retries the dispatcher until one succeeds or setTargetServer supplies a value.
     */
    public String getTargetServer() {
        if (targetServer==null) {
            targetServer = fetchTunnelServer();
        }

        return targetServer;
    }

    /**
     * A non-null value bypasses the dispatcher lookup; null forces a fresh lookup on the next
     * getTargetServer.
     */
    public void setTargetServer(String targetServer) {
        this.targetServer = targetServer;
    }
}
