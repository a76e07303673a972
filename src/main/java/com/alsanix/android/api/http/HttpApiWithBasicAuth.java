/*
 * Executes the requests built by AbstractHttpApi on the shared client and returns the bodies of
 * the successful ones. The constructor installs an interceptor on that client. Before each
 * request, the interceptor looks up credentials for the target host and puts Basic auth into the
 * request's auth state. Because the interceptor is added to the client itself, it also applies to
 * every other api built on the same client.
 */
package com.alsanix.android.api.http;

import com.alsanix.android.api.error.MyToursApiException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Sends the credentials stored in the client for the target host with every request (preemptive
 * Basic auth), without waiting for a 401 challenge.
 */
@SuppressWarnings("deprecation")
public class HttpApiWithBasicAuth extends AbstractHttpApi {

	public HttpApiWithBasicAuth(DefaultHttpClient httpClient, String clientVersion) {
		super(httpClient, clientVersion);

		// Index 0 puts it first among the client's request interceptors, ahead of the one that
		// writes the Authorization header from the auth state.
		mHttpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
				AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
				HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

				// Acts only while no scheme has been chosen, so a scheme negotiated from a
				// challenge is kept.
				if (authState != null && authState.getAuthScheme() == null && targetHost != null) {
					// Port -1 (none in the url) matches the credentials of any port.
					Credentials credentials = mHttpClient.getCredentialsProvider().getCredentials(
							new AuthScope(targetHost.getHostName(), targetHost.getPort()));
					// With no stored credentials, the request goes out without authentication.
					if (credentials != null) {
						authState.update(new BasicScheme(), credentials);
					}
				}
			}
		}, 0);
	}

	/**
	 * Returns the body of a 200 response. Any other status is thrown as MyToursApiException.
	 */
	public InputStream doHttpRequest(HttpRequestBase request) throws MyToursApiException, IOException {
		try {
			HttpResponse response = mHttpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				// The connection stays held until the caller reads the stream to its end or closes
				// it.
				return response.getEntity().getContent();
			}

			// Reads out the body so the connection returns to the pool before the exception is
			// thrown.
			EntityUtils.consume(response.getEntity());
			throw new MyToursApiException("Unexpected status " + response.getStatusLine() + " for " + request.getURI());

		} catch (IOException e) {
			// abort drops the connection, whose state after the failure is unknown; the exception
			// is then rethrown unchanged.
			request.abort();
			throw e;
		}
	}
}
