/*
 * Stand-in for the jscep Client of the maker's modified jscep, which is published nowhere: only
 * the members that EnrollmentManager calls. The SCEP work (transactions, message coding,
 * capabilities) is done by the published jscep, over the Apache HttpClient it is handed, after a
 * form login or with basic auth as the parameters say, and through the proxy it is given.
 */
package org.jscep.client;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jscep.client.inspect.CertStoreInspector;
import org.jscep.client.inspect.DefaultCertStoreInspectorFactory;
import org.jscep.message.PkcsPkiEnvelopeDecoder;
import org.jscep.message.PkcsPkiEnvelopeEncoder;
import org.jscep.message.PkiMessageDecoder;
import org.jscep.message.PkiMessageEncoder;
import org.jscep.transaction.EnrollmentTransaction;
import org.jscep.transaction.Transaction;
import org.jscep.transaction.TransactionException;
import org.jscep.transport.AbstractTransport;
import org.jscep.transport.TransportException;
import org.jscep.transport.request.GetCaCapsRequest;
import org.jscep.transport.request.GetCaCertRequest;
import org.jscep.transport.request.Request;
import org.jscep.transport.response.Capabilities;
import org.jscep.transport.response.GetCaCapsResponseHandler;
import org.jscep.transport.response.GetCaCertResponseHandler;
import org.jscep.transport.response.ScepResponseHandler;

public final class Client {

	private final URL url;
	private final CallbackHandler handler;
	private HttpClient httpClient;
	private HttpHost proxy;
	private Credentials proxyCredentials;
	private Map<String, String> authorizationParameters = Collections.emptyMap();
	private String authorizationUrl;

	public Client(URL url, CallbackHandler handler) {
		this.url = url;
		this.handler = handler;
	}

	public void setProxy(HttpHost proxy, Credentials proxyCredentials) {
		this.proxy = proxy;
		this.proxyCredentials = proxyCredentials;
	}

	public void setTargetAuthorizationParameters(Map<String, String> parameters) {
		this.authorizationParameters = parameters;
	}

	public void setTargetAuthorizationUrl(String authorizationUrl) {
		this.authorizationUrl = authorizationUrl;
	}

	/**
	 * Takes the HTTP client for the SCEP requests, sets its proxy and logs in: a form login keeps
	 * the session of the client, basic auth answers the challenge of the SCEP service.
	 */
	public void initHttpClient(HttpClient httpClient) throws ClientException {
		this.httpClient = httpClient;
		if (proxy != null) {
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			if (proxyCredentials != null) {
				((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(new AuthScope(proxy),
						proxyCredentials);
			}
		}
		String basicUsername = authorizationParameters.get("basicAuthorizationUsername");
		if (authorizationUrl != null) {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> parameter : authorizationParameters.entrySet()) {
				form.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
			}
			try {
				HttpPost login = new HttpPost(authorizationUrl);
				login.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
				HttpResponse response = httpClient.execute(login);
				EntityUtils.consume(response.getEntity());
				if (response.getStatusLine().getStatusCode() >= 400) {
					throw new ClientException("Login refused: " + response.getStatusLine());
				}
			} catch (IOException e) {
				throw new ClientException(e);
			}
		} else if (basicUsername != null) {
			((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(
					new AuthScope(url.getHost(), url.getPort()),
					new UsernamePasswordCredentials(basicUsername,
							authorizationParameters.get("basicAuthorizationPassword")));
		}
	}

	public Capabilities getCaCapabilities() throws ClientException {
		try {
			return new HttpTransport().sendRequest(new GetCaCapsRequest(), new GetCaCapsResponseHandler());
		} catch (TransportException e) {
			throw new ClientException(e);
		}
	}

	/**
	 * Sends the certificate signing request, signed with the self-signed identity, to the CA
	 * that the callback handler accepts.
	 */
	public EnrollmentResponse enrol(X509Certificate identity, PrivateKey key, PKCS10CertificationRequest csr)
			throws ClientException, TransactionException {
		CertStore caStore;
		try {
			caStore = new HttpTransport().sendRequest(new GetCaCertRequest(), new GetCaCertResponseHandler());
		} catch (TransportException e) {
			throw new ClientException(e);
		}
		CertStoreInspector inspector = new DefaultCertStoreInspectorFactory().getInstance(caStore);
		CertificateVerificationCallback verification = new CertificateVerificationCallback(inspector.getIssuer());
		try {
			handler.handle(new Callback[] { verification });
		} catch (Exception e) {
			throw new ClientException(e);
		}
		if (!verification.isVerified()) {
			throw new ClientException("CA certificate is not trusted");
		}
		Capabilities capabilities = getCaCapabilities();
		PkiMessageEncoder encoder = new PkiMessageEncoder(key, identity,
				new PkcsPkiEnvelopeEncoder(inspector.getRecipient(), capabilities.getStrongestCipher()),
				capabilities.getStrongestSignatureAlgorithm());
		PkiMessageDecoder decoder = new PkiMessageDecoder(inspector.getSigner(),
				new PkcsPkiEnvelopeDecoder(identity, key));
		EnrollmentTransaction transaction = new EnrollmentTransaction(new HttpTransport(), encoder, decoder, csr);
		Transaction.State state = transaction.send();
		if (state == Transaction.State.CERT_ISSUED) {
			return new EnrollmentResponse(transaction.getId(), transaction.getCertStore());
		}
		if (state == Transaction.State.CERT_REQ_PENDING) {
			return new EnrollmentResponse(transaction.getId());
		}
		return new EnrollmentResponse(transaction.getId(), transaction.getFailInfo());
	}

	/**
	 * SCEP over HTTP GET with the HTTP client of this Client.
	 */
	private final class HttpTransport extends AbstractTransport {

		HttpTransport() {
			super(url);
		}

		@Override
		public <T> T sendRequest(Request request, ScepResponseHandler<T> responseHandler) throws TransportException {
			try {
				String message = request.getMessage();
				String target = getUrl(request.getOperation()).toString();
				if (message != null && !message.isEmpty()) {
					target += "&message=" + URLEncoder.encode(message, "UTF-8");
				}
				// Every request goes as a GET with the message in the query string, whatever the
				// capabilities say; published jscep's Client sends by POST when the CA reports
				// POST support.
				HttpResponse response = httpClient.execute(new HttpGet(target));
				byte[] body = EntityUtils.toByteArray(response.getEntity());
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new TransportException(response.getStatusLine().toString());
				}
				String contentType = response.getEntity().getContentType() == null ? null
						: response.getEntity().getContentType().getValue();
				return responseHandler.getResponse(body, contentType);
			} catch (IOException e) {
				throw new TransportException(e);
			} catch (org.jscep.transport.response.ContentException e) {
				throw new TransportException(e);
			}
		}
	}
}
