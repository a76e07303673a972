/*
 * Creates the shared HttpClient and the GET and POST requests the api sends; subclasses execute
 * them through mHttpClient. createHttpClient is static, so the client can be built once and handed
 * to the constructor. Both request builders drop null pairs through stripNulls, encode the pairs
 * as UTF-8 and add the User-Agent header from mClientVersion.
 */
package com.alsanix.android.api.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Builds the requests of the tour server api. Every request carries the client version as its
 * User-Agent; running them is left to the subclass.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractHttpApi implements HttpApi {

	// Connect and read timeouts, in milliseconds.
	private static final int TIMEOUT = 30000;

	/**
	 * Shared by every request of this api; subclasses run requests on it.
	 */
	protected final DefaultHttpClient mHttpClient;
	/**
	 * Sent unchanged as the User-Agent header of each request.
	 */
	protected final String mClientVersion;

	public AbstractHttpApi(DefaultHttpClient httpClient, String clientVersion) {
		mHttpClient = httpClient;
		mClientVersion = clientVersion;
	}

	/**
	 * A thread-safe client for http (80) and https (443), HTTP/1.1, UTF-8 and 30 s timeouts.
	 * https uses the default socket factory, so the JVM's trust store applies.
	 */
	public static DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// The thread-safe manager pools connections, so one client can run requests from several
		// threads at once.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(ccm, params);
	}

	/**
	 * The url with the non-null pairs appended as its query string.
	 */
	public HttpGet createHttpGet(String url, NameValuePair... params) {
		// Pairs (a, 1) and (b, x y) give url?a=1&b=x+y. With no non-null pairs, the url still ends
		// in a bare question mark.
		HttpGet httpGet = new HttpGet(url + "?" + URLEncodedUtils.format(stripNulls(params), "UTF-8"));
		httpGet.addHeader("User-Agent", mClientVersion);
		return httpGet;
	}

	/**
	 * The non-null pairs are sent as a url-encoded form body.
	 */
	public HttpPost createHttpPost(String url, NameValuePair... params) {
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("User-Agent", mClientVersion);
		// UrlEncodedFormEntity also gives the body the form content type.
		httpPost.setEntity(new UrlEncodedFormEntity(stripNulls(params), Consts.UTF_8));
		return httpPost;
	}

	/**
	 * Returns a new list in which a null array gives an empty list and null elements are left out,
	 * keeping the order of the rest.
	 */
	private static List<NameValuePair> stripNulls(NameValuePair... params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (params != null) {
			for (NameValuePair param : params) {
				if (param != null) {
					list.add(param);
				}
			}
		}
		return list;
	}
}
