package com.alsanix.android.api;

import com.alsanix.android.api.error.MyToursApiException;
import com.alsanix.android.api.http.AbstractHttpApi;
import com.alsanix.android.api.http.HttpApi;
import com.alsanix.android.api.http.HttpApiWithBasicAuth;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * A class to provide an api to MyTours.
 */
class MyToursHttpApiV1 {

    /**
     * Formatted with the app id, e.g. 12 gives "/api/apps/12/check_updates.json".
     */
    private static final String URL_API_CHECK_UPDATE_JSON = "/api/apps/%s/check_updates.json";

    private final DefaultHttpClient mHttpClient;
    private final String mApiBaseUrl;
    private final AuthScope mAuthScope;
    private HttpApi mHttpApi;

    /**
     * Create an http api to MyTours.
     *
     * @param domain         The tour server domain to connect.
     * @param clientVersion  The android client version.
     */
    public MyToursHttpApiV1(String domain, String clientVersion) {
        mHttpClient = AbstractHttpApi.createHttpClient();
        // https on port 443. The auth scope matches this host and port, so the credentials
        // apply only to it.
        mApiBaseUrl = "https://" + domain;
        mAuthScope = new AuthScope(domain, 443);

        mHttpApi = new HttpApiWithBasicAuth(mHttpClient, clientVersion);
    }

    private String fullUrl(String url) {
        return mApiBaseUrl + url;
    }

    void setCredentials(String username, String password) {
        // A null or empty username or password clears all stored credentials instead of setting
        // partial ones.
        if (username == null || username.length() == 0 || password == null || password.length() == 0) {
            mHttpClient.getCredentialsProvider().clear();
        } else {
            mHttpClient.getCredentialsProvider().setCredentials(mAuthScope, new UsernamePasswordCredentials(username, password));
        }
    }

    /**
     * Return TRUE if credentials have been set.
     */
    public boolean hasCredentials() {
        // Looks up only this host's scope on port 443.
        return (mHttpClient.getCredentialsProvider().getCredentials(mAuthScope) != null);
    }

    /**
     * Request the update json for the specified app.
     *
     * @param appId  The app id.
     */
    InputStream checkUpdateJson(long appId) throws MyToursApiException, IOException{
        // Posts a "tours" form field holding an empty versions object.
        NameValuePair [] nameValuePairs = new NameValuePair [] {
                new BasicNameValuePair("tours", "{\"versions\":{}}")
        };

        HttpPost httpPost = mHttpApi.createHttpPost(
                fullUrl(String.format(URL_API_CHECK_UPDATE_JSON, String.valueOf(appId))),
                nameValuePairs);

        return mHttpApi.doHttpRequest(httpPost);
    }

}
