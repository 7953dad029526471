/*
 * Receives either a TvsProfile or the exception describing a failure.
 */
package com.zentalia.tvs;

public interface GetTvsProfileCallback {
    void onSuccess(TvsProfile profile);

    void onFailure(Exception exception);
}
