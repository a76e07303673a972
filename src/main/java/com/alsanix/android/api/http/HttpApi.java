package com.alsanix.android.api.http;

import com.alsanix.android.api.error.MyToursApiException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Building a request is kept apart from running it. Callers get an HttpGet or HttpPost from the
 * create methods, which add the given pairs, and then pass it to doHttpRequest, which can fail
 * with MyToursApiException or IOException.
 */
public interface HttpApi {

	/**
	 * Execute an HTTP request.
	 *
	 * 
	 * @param request
	 *            The request to execute.
	 */
	public InputStream doHttpRequest(HttpRequestBase request) throws MyToursApiException, IOException;


	/**
	 * Create an HTTP get request and add the given parameters.
	 *
	 * @param url
	 *            The url to encode.
	 * @param parameters
	 *            A set of key/value pairs to add to the url as parameters.
	 * @return The encoded request.
	 */
	public HttpGet createHttpGet(String url, NameValuePair... parameters);


	/**
	 * Create an HTTP post request and add the given parameters.
	 *
	 * @param url
	 *            The url to encode.
	 * @param parameters
	 *            A set of key/value pairs to add to the request.
	 * @return The encoded request.
	 */
	public HttpPost createHttpPost(String url, NameValuePair... parameters);
}
