/*
 * A lazily created single HttpApiClient that forItem returns for non-secure schemes;
 * synchronization makes concurrent first calls share one instance.
 */
package com.zentalia.network;

public class PlainHttpApiClient extends HttpApiClient {

    private static PlainHttpApiClient instance = null;

    private  PlainHttpApiClient() {

    }

    public synchronized static PlainHttpApiClient getInstance() {
        if (instance == null) {
            instance = new PlainHttpApiClient();
        }
        return instance;
    }
}
