/*
 * Stand-in for the speaker's mDNS announcement on the local network (Robolectric's NsdManager shadow does no network
 * I/O). A present speaker is reported as found to every discovery listener of its service type, each resolve of it
 * is answered with host 127.0.0.1 and the TXT record manufacturer/model/deviceid, and leaving reports it as lost to
 * those listeners (or, quietly, to no one, as a speaker that loses power). Like an mDNS responder it answers again
 * every second, so a discovery that starts later finds it too. Speakers belong to one run of the app.
 */
package standin;

import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class SpeakerNsd {
    public static final String TYPE = "_airplay._tcp";
    /** The service a speaker in setup mode offers. */
    public static final String CONFIG_TYPE = "_mfi-config._tcp";
    public static final String MODEL = "JBL Bar 5.1";
    /** A model the app does not list. */
    public static final String OTHER_MODEL = "JBL Bar 300";

    private static final class Speaker {
        final String name;
        final String type;
        final Map<String, String> txt = new LinkedHashMap<>();
        final Set<NsdManager.DiscoveryListener> told = Collections.newSetFromMap(new IdentityHashMap<>());

        Speaker(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    private static final Map<String, Speaker> speakers = new LinkedHashMap<>();
    private static Application application;
    private static Handler handler;
    private static boolean ticking;

    private SpeakerNsd() {
    }

    public static void register() {
        Console.command("speaker.appear", "speaker.appear [name] [model] [type]  a speaker announces itself (model "
                + MODEL + ", type " + TYPE + " unless given; " + OTHER_MODEL + " is not listed)", args -> {
            String name = args.isEmpty() ? MODEL : args.get(0);
            appear(name, args.size() > 1 ? args.get(1) : MODEL, args.size() > 2 ? args.get(2) : TYPE);
            Console.print("speaker " + name + " appeared");
        });
        Console.command("speaker.leave", "speaker.leave [name] [goodbye]  the speaker goes away"
                + " (goodbye false: silently, as when it loses power)", args -> {
            String name = args.isEmpty() ? MODEL : args.get(0);
            leave(name, args.size() < 2 || !"false".equals(args.get(1)));
            Console.print("speaker " + name + " left");
        });
    }

    /** A speaker of that model, made by Harman, announces itself under that name. */
    public static void appear(String name, String model, String type) {
        appear(name, model, type, "Harman");
    }

    public static synchronized void appear(String name, String model, String type, String manufacturer) {
        forThisApp();
        Speaker speaker = new Speaker(name, type);
        int id = name.hashCode();
        speaker.txt.put("manufacturer", manufacturer);
        speaker.txt.put("model", model);
        speaker.txt.put("deviceid", String.format("00:22:6C:%02X:%02X:%02X", (id >> 16) & 0xff, (id >> 8) & 0xff, id & 0xff));
        speakers.put(name, speaker);
        answer();
        if (!ticking) {
            ticking = true;
            handler.postDelayed(SpeakerNsd::tick, 1000);
        }
    }

    /** With goodbye, every listener that found the speaker is told it is lost; without, no one is told. */
    public static synchronized void leave(String name, boolean goodbye) {
        forThisApp();
        Speaker speaker = speakers.remove(name);
        if (speaker == null) return;
        ShadowNsdManager nsd = shadowOf(nsdManager());
        for (NsdManager.ResolveListener listener : listeners(nsd.getResolveListeners(found(speaker)))) {
            forget(nsd, listener);
            listener.onResolveFailed(found(speaker), NsdManager.FAILURE_INTERNAL_ERROR);
        }
        if (goodbye) {
            for (NsdManager.DiscoveryListener listener : listeners(nsd.getDiscoveryListeners(speaker.type))) {
                if (speaker.told.contains(listener)) listener.onServiceLost(found(speaker));
            }
        }
        answer();
    }

    /** Reports each speaker to the discovery listeners that have not found it yet and answers every resolve. */
    public static synchronized void answer() {
        forThisApp();
        ShadowNsdManager nsd = shadowOf(nsdManager());
        boolean answered;
        do {
            answered = false;
            for (Speaker speaker : speakers.values()) {
                for (NsdManager.DiscoveryListener listener : listeners(nsd.getDiscoveryListeners(speaker.type))) {
                    if (speaker.told.add(listener)) listener.onServiceFound(found(speaker));
                }
                for (NsdManager.ResolveListener listener : listeners(nsd.getResolveListeners(found(speaker)))) {
                    forget(nsd, listener);
                    listener.onServiceResolved(resolved(speaker));
                    answered = true;
                }
            }
        } while (answered);
    }

    /** The shadow answers null for none. */
    private static <T> List<T> listeners(List<T> listeners) {
        return listeners == null ? Collections.emptyList() : listeners;
    }

    private static NsdServiceInfo found(Speaker speaker) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(speaker.name);
        info.setServiceType(speaker.type);
        return info;
    }

    private static NsdServiceInfo resolved(Speaker speaker) {
        NsdServiceInfo info = found(speaker);
        info.setPort(TYPE.equals(speaker.type) ? 7000 : 80);
        info.setHost(InetAddress.getLoopbackAddress());
        for (Map.Entry<String, String> entry : speaker.txt.entrySet()) info.setAttribute(entry.getKey(), entry.getValue());
        return info;
    }

    /** A resolve ends once answered, as NsdManager drops its listener then; the shadow keeps it until told. */
    private static void forget(ShadowNsdManager nsd, NsdManager.ResolveListener listener) {
        try {
            Method remove = ShadowNsdManager.class.getDeclaredMethod("removeResolveListener", NsdManager.ResolveListener.class);
            remove.setAccessible(true);
            remove.invoke(nsd, listener);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static NsdManager nsdManager() {
        return (NsdManager) application.getSystemService(Context.NSD_SERVICE);
    }

    /** A new run of the app (each test has its own) starts with no speaker. */
    private static void forThisApp() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            speakers.clear();
            handler = new Handler(Looper.getMainLooper());
            ticking = false;
        }
    }

    /** Answers every second while a speaker is present. */
    private static synchronized void tick() {
        if (application != RuntimeEnvironment.getApplication() || speakers.isEmpty()) {
            ticking = false;
            return;
        }
        answer();
        handler.postDelayed(SpeakerNsd::tick, 1000);
    }
}
