/*
 * Stand-in for Android starting the app's process (Robolectric creates the Application but not the manifest's
 * providers): the console and the tests start the app through it.
 */
package standin;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.galsaza.harmanbar.MainActivity;
import com.galsaza.harmanbar.manager.DeviceDiscovery;
import com.galsaza.harmanbar.nsd.NsdServiceManager;
import com.zentalia.bonjour.manage.ServiceManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public final class AndroidStart {
    private AndroidStart() {
    }

    /**
     * A new process: the singletons an earlier run of the app filled start afresh; then the manifest's providers
     * (androidx.startup, which makes ProcessLifecycleOwner follow the activities) and the launcher activity.
     */
    public static ActivityController<MainActivity> start() {
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(NsdServiceManager.class, "instance", null);
        ServiceManager.clear();
        DeviceDiscovery.INSTANCE.setOperateDevice(null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.galsaza.harmanbar.androidx-startup");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The user leaves the app: ProcessLifecycleOwner sends ON_STOP 700 ms after the last activity stops. */
    public static void background(ActivityController<?> activity) {
        activity.pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
