/* Stand-in for React Native (not served; the host cannot run on the JVM): only the members this project calls. */
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
