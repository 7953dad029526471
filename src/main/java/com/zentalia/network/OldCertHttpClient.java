/*
 * Singleton BaseHttpClient for the "certificate_old" asset, with its password taken from the
 * string resource zentalia. getInstance is synchronized, so only one instance is built and its
 * certificate setup runs once.
 */
package com.zentalia.network;

import com.android.wiimu.R;

public class OldCertHttpClient  extends BaseHttpClient {


    protected String getAssetName() {
        return "certificate_old";
    }

    protected String getPassword() {
        return context.getString(R.string.zentalia);
    }

    private OldCertHttpClient() {
        super();
    }

    private static OldCertHttpClient instance;

    public static synchronized OldCertHttpClient getInstance() {
        if(instance==null) {
            instance = new OldCertHttpClient();
        }

        return instance;
    }

}
