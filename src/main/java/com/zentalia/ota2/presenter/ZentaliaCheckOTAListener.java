/*
 * Single callback that reports whether a check found a newer version.
 */
package com.zentalia.ota2.presenter;

import com.android.wiimu.NotProguard;

@NotProguard
public interface ZentaliaCheckOTAListener {
    void result(boolean hasNewVersion);
}
