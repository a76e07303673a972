package com.alsanix.android.api;

import com.alsanix.android.api.error.MyToursApiException;
import com.alsanix.android.api.http.AbstractHttpApi;
import com.alsanix.android.api.http.HttpApi;
import com.alsanix.android.api.http.HttpApiWithBasicAuth;
import com.alsanix.android.application.MYTConstants;
import com.alsanix.android.application.MyToursApplication;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A class to provide an api to MyTours.
 */
public class MyToursHttpApiV2 {

    private final DefaultHttpClient mHttpClient;
    private final String mApiBaseUrl;
    private final AuthScope mAuthScope;
    private HttpApi mHttpApi;

    /**
     * Create an http api to MyTours, authenticated with the first app's id and token.
     *
     * @param domain         The tour server domain to connect.
     * @param clientVersion  The android client version.
     */
    public MyToursHttpApiV2(String domain, String clientVersion) {
        mHttpClient = AbstractHttpApi.createHttpClient();
        // https on port 443. The credentials below are scoped to this host and port only.
        mApiBaseUrl = "https://" + domain;
        mAuthScope = new AuthScope(domain, 443);

        mHttpApi = new HttpApiWithBasicAuth(mHttpClient, clientVersion);

        // Every instance authenticates as the first app, using its id as username and its token as
        // password. If the token is null or empty, the credentials are cleared.
        setCredentials(String.valueOf(MyToursApplication.getProviderUtils().getFirstApp().getId()), MyToursApplication.getProviderUtils().getFirstApp().getToken());
    }

    private String fullUrl(String url) {
        return mApiBaseUrl + url;
    }

    void setCredentials(String username, String password) {
        // A null or empty username or password clears all stored credentials.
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
     * Request the tours list with the app's value pairs.
     */
    InputStream checkUpdateJson(long appId) throws MyToursApiException, IOException {

        // appId is not used here; the query comes from MYTConstants.getAppValuePairs().
        HttpGet httpGet = mHttpApi.createHttpGet(
                fullUrl("/api/v2/tours"),
                MYTConstants.getAppValuePairs());

        return mHttpApi.doHttpRequest(httpGet);
    }


}
