/* Stand-in for React Native (not served; the host cannot run on the JVM): only the members this project calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context native modules run in: the application, the resumed activity, and the bridge to JavaScript. Calls on a
 * JavaScript module (getJSModule) go to the JavaScript side's handler, which the JavaScript stand-in sets.
 */
public class ReactApplicationContext extends ContextWrapper {
    /** Receives every call native code makes on a JavaScript module, e.g. ("RCTDeviceEventEmitter", "emit", args). */
    public interface JavaScriptHandler {
        void call(String module, String method, Object[] args);
    }

    private static final List<ReactApplicationContext> CONTEXTS = new CopyOnWriteArrayList<>();
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final JavaScriptHandler javaScript;

    public ReactApplicationContext(Context base, JavaScriptHandler javaScript) {
        super(base.getApplicationContext());
        this.javaScript = javaScript;
        // A new application is a new process: contexts of an earlier one are gone.
        CONTEXTS.removeIf(context -> context.getBaseContext() != getBaseContext());
        CONTEXTS.add(this);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public boolean hasActiveCatalystInstance() {
        return CONTEXTS.contains(this);
    }

    /** Ends this context, as a reload of the JavaScript does: its modules stop reaching JavaScript. */
    public void destroy() {
        CONTEXTS.remove(this);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    javaScript.call(moduleInterface.getSimpleName(), method.getName(), args);
                    return null;
                }));
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        // A listener added while an activity is resumed gets no onHostResume in this stub, unlike
        // React Native, which calls it right away.
        lifecycleEventListeners.add(listener);
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.remove(listener);
    }

    public static void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        for (ReactApplicationContext context : CONTEXTS) {
            for (LifecycleEventListener listener : context.lifecycleEventListeners) listener.onHostResume();
        }
    }

    public static void onHostPause() {
        for (ReactApplicationContext context : CONTEXTS) {
            for (LifecycleEventListener listener : context.lifecycleEventListeners) listener.onHostPause();
        }
    }

    public static void onHostDestroy() {
        for (ReactApplicationContext context : CONTEXTS) {
            for (LifecycleEventListener listener : context.lifecycleEventListeners) listener.onHostDestroy();
        }
        currentActivity = new WeakReference<>(null);
    }
}
