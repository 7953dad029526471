/*
 * Reports when the application as a whole moves between foreground and background by counting
 * started activities. monitorLifeCycle registers one activity-lifecycle listener on the
 * Application, and only its started and stopped hooks act, calling the callback on the moves from
 * zero and to zero.
 */
package com.zentalia.bonjour.presenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.zentalia.bonjour.utils.BonjourLog;

public class AppLifeCycle {

    private static final String TAG = "LPServiceManager";

    /**
     * Each call registers a separate listener whose counter starts at zero, so it counts only
     * starts seen after registration; a null callback still registers and only logs.
     */
    public static void monitorLifeCycle(Context context, final AppLifeCycleCallback lifeCycleCallback) {
        if (context == null || !(context instanceof Application)) {
            throw new IllegalArgumentException("Context must be your ApplicationContext");
        }
        Application application = (Application) context;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            int count = 0;

            @Override
            public void onActivityStarted(Activity activity) {
                // Android starts the next activity before stopping the previous one, so switching
                // screens keeps count above zero: A starts (0 to 1, foreground), B starts (2), A
                // stops (1), B stops (0, background).
                if (count == 0) {
                    BonjourLog.i(TAG, ">>>>>>>>>>>>>>>>>>>切到前台");
                    if (lifeCycleCallback != null) {
                        lifeCycleCallback.runningForeGround();
                    }
                }
                count++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                count--;
                if (count == 0) {
                    BonjourLog.i(TAG, ">>>>>>>>>>>>>>>>>>>切到后台");
                    if (lifeCycleCallback != null) {
                        lifeCycleCallback.runningBackGround();
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public interface AppLifeCycleCallback {
        void runningForeGround();

        void runningBackGround();
    }
}
