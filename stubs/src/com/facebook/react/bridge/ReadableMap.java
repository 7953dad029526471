/* Stand-in for React Native (not served; the host cannot run on the JVM): only the members this project calls. */
package com.facebook.react.bridge;

/** A JavaScript object handed to a native method; the JavaScript side supplies it. */
public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);
}
