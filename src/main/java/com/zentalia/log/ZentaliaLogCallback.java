/*
 * Receives every SDK log line once it is registered with SdkLog.setCallback. It gets the tag and
 * the text, but not the level.
 */
package com.zentalia.log;

public interface ZentaliaLogCallback {

    void log(String tag, String message);
}
