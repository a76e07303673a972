package com.alsanix.android.api;

import com.alsanix.android.api.error.MyToursApiException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Programmatic access to the MyTours service.
 */
public class MyToursApi {

    /**
     * Default host used by createHttpApi(clientVersion).
     */
    public static final String MYTOURS_API_DOMAIN = "api.travelguide.example";
    private static final Logger LOG = Logger.getLogger(MyToursApi.class.getName());
    /**
     * All requests and credentials go through this V2 http api.
     */
    private MyToursHttpApiV2 mMyToursV2;

    /**
     * Create an MyTours API instance.
     *
     * @param httpApi The http api that knows how to talk to the service over http.
     */
    public MyToursApi(MyToursHttpApiV2 httpApi) {
        mMyToursV2 = httpApi;
    }

    /**
     * Set the username & password that will be used for authentication.
     *
     * @param username The username.
     * @param password The password.
     */
    public void setCredentials(String username, String password) {
        mMyToursV2.setCredentials(username, password);
    }

    /**
     * Clears any previously set username & password.
     */
    public void clearAllCredentials() {
        // The http api treats null credentials as a request to clear them.
        setCredentials(null, null);
    }

    /**
     * @return true if a username & password have been set.
     */
    public boolean hasCredentials() {
        return mMyToursV2.hasCredentials();
    }

    /**
     * Create a generic, intialised https api to the MyTours api.
     *
     * @param domain         The tour server domain to connect.
     * @param clientVersion  The android client version.
     * @return An http api instance initialised to the specified site.
     */
    public static final MyToursHttpApiV2 createHttpApi(String domain, String clientVersion) {
        LOG.log(Level.INFO, String.format("Using %s for requests.", domain));
        return new MyToursHttpApiV2(domain, clientVersion);
    }

    public static final MyToursHttpApiV2 createHttpApi(String clientVersion) {
        return createHttpApi(MyToursApi.MYTOURS_API_DOMAIN, clientVersion);
    }


    /**
     * Request the update json for the specified app.
     *
     * @param appId The app id.
     * @return A stream with the response.
     */
    public InputStream checkUpdateJson(long appId) throws MyToursApiException, IOException {
        // The V2 http api receives appId but builds its request from app-wide value pairs.
        return mMyToursV2.checkUpdateJson(appId);
    }

}
