/* Stand-in for React Native (not served; the host cannot run on the JVM): only the members this project calls. */
package com.facebook.react.bridge;

/** A JavaScript promise; the JavaScript side supplies it. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
