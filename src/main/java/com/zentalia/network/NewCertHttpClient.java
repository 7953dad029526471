/*
 * Lazily created singleton BaseHttpClient that uses the "certificate_new" asset, with its password
 * taken from the string resource zentalia1. The certificate setup runs inside the constructor, so
 * it happens on the first getInstance call.
 */
package com.zentalia.network;

import com.android.wiimu.R;

public class NewCertHttpClient extends BaseHttpClient {


    protected String getAssetName() {
        return "certificate_new";
    }

    protected String getPassword() {
       return context.getString(R.string.zentalia1);
    }

    private NewCertHttpClient() {
        super();
    }

    private static NewCertHttpClient instance;

    public static synchronized NewCertHttpClient getInstance() {
        if(instance==null) {
            instance = new NewCertHttpClient();
        }

        return instance;
    }

}
