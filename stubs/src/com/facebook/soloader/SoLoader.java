/* Stand-in for SoLoader (not served): React Native's native libraries do not exist on the JVM, so there is nothing to load. */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    private static boolean initialized;

    public static void init(Context context, boolean nativeExopackage) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
