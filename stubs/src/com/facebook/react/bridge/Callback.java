/* Stand-in for React Native (not served; the host cannot run on the JVM): only the members this project calls. */
package com.facebook.react.bridge;

/** A JavaScript function; the JavaScript side supplies it. */
public interface Callback {
    void invoke(Object... args);
}
