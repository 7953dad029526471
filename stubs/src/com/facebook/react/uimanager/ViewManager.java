/* Stand-in for React Native (not served; the host cannot run on the JVM): only the members this project calls. */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
    public abstract String getName();
}
