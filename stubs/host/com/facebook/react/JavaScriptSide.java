/*
 * Stand-in for the app's JavaScript side (React Native screens, not in the tree): builds the native modules from the
 * app's own ReactNativeHost packages, calls their @ReactMethods by name with a Promise or Callback it supplies, and
 * collects every promise result, callback argument and emitted event. The console and the tests use it.
 */
package com.facebook.react;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

public class JavaScriptSide {
    /** What reached JavaScript: a promise result or rejection, a callback's arguments, or an event. */
    public static final class Message {
        public final String kind;
        public final String name;
        public final List<Object> values;

        Message(String kind, String name, Object... values) {
            this.kind = kind;
            this.name = name;
            this.values = Arrays.asList(values);
        }

        public Object value() {
            return values.isEmpty() ? null : values.get(0);
        }

        @Override
        public String toString() {
            return kind + " " + name + " " + values;
        }
    }

    public final ReactApplicationContext context;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    private final List<Message> events = new ArrayList<>();
    private Consumer<Message> listener = message -> { };

    public JavaScriptSide(Application application) {
        context = new ReactApplicationContext(application, (module, method, args) -> {
            Message event = new Message("event", String.valueOf(args[0]), args.length > 1 ? args[1] : null);
            synchronized (events) {
                events.add(event);
            }
            listener.accept(event);
        });
        ReactNativeHost host = ((ReactApplication) application).getReactNativeHost();
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
    }

    /** Also hands every message to the listener as it arrives (the console prints them). */
    public void setListener(Consumer<Message> listener) {
        this.listener = listener;
    }

    /** Calls module.method(args...), supplying a Promise or Callback where the method takes one. */
    public void call(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = modules.get(moduleName);
        if (module == null) throw new IllegalArgumentException("no module " + moduleName);
        String name = moduleName + "." + methodName;
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int given = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    values[i] = new Promise() {
                        private boolean settled;

                        @Override
                        public void resolve(Object value) {
                            settle(new Message("resolve", name, value));
                        }

                        @Override
                        public void reject(String code, String message) {
                            settle(new Message("reject", name, code, message));
                        }

                        /** A promise settles once, as in React Native: later answers are dropped. */
                        private synchronized void settle(Message message) {
                            if (!settled) deliver(message);
                            settled = true;
                        }
                    };
                } else if (types[i] == Callback.class) {
                    // Every invocation is delivered. React Native throws when a Callback is
                    // invoked a second time.
                    values[i] = (Callback) callbackArgs -> deliver(new Message("callback", name, callbackArgs));
                } else if (given < args.length) {
                    values[i] = args[given++];
                }
            }
            if (given != args.length) continue;
            // The method runs on the caller's thread, not on React Native's native-modules thread.
            method.invoke(module, values);
            return;
        }
        throw new IllegalArgumentException("no @ReactMethod " + name + " taking " + args.length + " arguments");
    }

    private void deliver(Message message) {
        messages.add(message);
        listener.accept(message);
    }

    /**
     * The next promise result or callback, running the app's loopers while it waits (the app's clock keeping pace with
     * the real one); null after the timeout.
     */
    public Message next(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            idle();
            Message message = messages.poll(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (message != null) return message;
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Calls the method and waits for its promise result or callback. */
    public Message await(String moduleName, String methodName, Object... args) throws Exception {
        call(moduleName, methodName, args);
        return next(10_000);
    }

    /** The events emitted so far with that name, oldest first. */
    public List<Message> events(String name) {
        List<Message> found = new ArrayList<>();
        synchronized (events) {
            for (Message event : events) if (event.name.equals(name)) found.add(event);
        }
        return found;
    }

    /** Runs what is due on the main looper and on every other looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }
}
