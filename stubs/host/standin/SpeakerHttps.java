/*
 * Stand-in for the speaker's HTTPS API (https://<ip>/httpapi.asp?command=..., port 443) and the Wi-Fi around it.
 * A plain server on 127.0.0.1:443 with a self-signed certificate made at run time by the JDK's keytool; no client
 * certificate is asked. It answers wlanGetApListEx (the access points it sees, strongest first, SSIDs in hex) and
 * wlanConnectApEx (joins one of them if the hex password fits, else HTTP 400), and keeps its state between calls.
 * Other stand-ins add commands with addHandler. The phone's Wi-Fi is set through Robolectric's shadows: on the
 * speaker's access point (gateway 127.0.0.1), or on a home network it joins when the app asks Android for one
 * (WifiNetworkSpecifier).
 * Console commands: speaker.networks, speaker.phone.
 */
package standin;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.robolectric.Shadows.shadowOf;

public final class SpeakerHttps {
    /** The speaker's address, the same one the discovery stand-in announces. */
    public static final String HOST = "127.0.0.1";
    /** The speaker's own access point, which the phone joins for setup. */
    public static final String SPEAKER_AP = "JBL Bar 5.1 Setup";
    /** The home router's address: nothing listens there (the speaker stays at 127.0.0.1). */
    public static final String HOME_GATEWAY = "127.0.0.2";

    /** A handler throws this to answer with an HTTP error. */
    public static final class HttpError extends RuntimeException {
        final int status;

        public HttpError(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    /** An access point the speaker sees (and the phone can join); password "" is an open network. */
    static final class AccessPoint {
        final String ssid;
        final String password;
        final int rssi;
        final String bssid;
        final int channel;

        AccessPoint(String ssid, String password, int rssi, String bssid, int channel) {
            this.ssid = ssid;
            this.password = password;
            this.rssi = rssi;
            this.bssid = bssid;
            this.channel = channel;
        }
    }

    private static final List<AccessPoint> accessPoints = new CopyOnWriteArrayList<>();
    private static final List<Function<String, String>> handlers = new CopyOnWriteArrayList<>();
    private static final Set<ConnectivityManager.NetworkCallback> answered = Collections.newSetFromMap(new WeakHashMap<>());
    private static volatile long answerPosted;
    private static volatile String joined;
    private static Application application;
    private static HttpsServer server;

    private SpeakerHttps() {
    }

    /** The console's commands; the speaker starts with the console. */
    public static void register() {
        start();
        Console.command("speaker.networks", "speaker.networks [add \"SSID\" \"PASSWORD\" RSSI | clear]  the networks the speaker"
                + " sees (PASSWORD \"\" for an open one; an SSID again is another access point of it), and the one it joined",
                args -> {
                    if (!args.isEmpty() && args.get(0).equals("add")) {
                        addAccessPoint(args.get(1), args.get(2), Integer.parseInt(args.get(3)));
                    } else if (!args.isEmpty() && args.get(0).equals("clear")) {
                        clearAccessPoints();
                    } else if (!args.isEmpty()) {
                        throw new IllegalArgumentException("say add or clear");
                    }
                    String joined = joined();
                    for (AccessPoint ap : accessPoints) {
                        Console.print("speaker sees " + ap.ssid + " (" + (ap.password.isEmpty() ? "open" : ap.password) + ") rssi " + ap.rssi);
                    }
                    Console.print("speaker joined " + joined);
                });
        Console.command("speaker.phone", "speaker.phone ap | home \"SSID\"  the phone on the speaker's access point / on a home network",
                args -> {
                    if (args.get(0).equals("ap")) phoneOnSpeakerAp();
                    else if (args.get(0).equals("home")) phoneOnHomeNetwork(args.get(1));
                    else throw new IllegalArgumentException("say ap or home");
                });
    }

    /** Starts the server (once) and the watch for the app's requests to join a Wi-Fi network. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            HttpsConfigurator tls = new HttpsConfigurator(selfSignedContext());
            // Another run of the app on this machine (the console, a test) may hold the port a while: wait for it.
            for (long end = System.currentTimeMillis() + 120_000; server == null; ) {
                try {
                    server = HttpsServer.create(new InetSocketAddress(HOST, 443), 0);
                } catch (BindException e) {
                    if (System.currentTimeMillis() > end) throw e;
                    Thread.sleep(500);
                }
            }
            server.setHttpsConfigurator(tls);
        } catch (Exception e) {
            throw new IllegalStateException("speaker https: " + e, e);
        }
        server.createContext("/httpapi.asp", SpeakerHttps::serve);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "speaker https");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        Thread watch = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                // Posted again after a second: a test's end drops what it left on the main looper.
                long now = System.currentTimeMillis();
                if (now - answerPosted > 1000) {
                    answerPosted = now;
                    new Handler(Looper.getMainLooper()).post(SpeakerHttps::answerWifiRequests);
                }
            }
        }, "speaker wifi");
        watch.setDaemon(true);
        watch.start();
    }

    /** Adds a command handler: it gets the raw text after "command=" and returns null when the command is not its own. */
    public static void addHandler(Function<String, String> handler) {
        handlers.add(handler);
    }

    public static void addAccessPoint(String ssid, String password, int rssi) {
        forThisApp();
        int n = accessPoints.size() + 1;
        accessPoints.add(new AccessPoint(ssid, password, rssi, String.format(Locale.ROOT, "a0:b1:c2:d3:e4:%02x", n), 1 + n % 11));
    }

    /** Forgets the access points and the joined network. */
    public static void clearAccessPoints() {
        accessPoints.clear();
        joined = null;
    }

    /** The SSID the speaker joined through wlanConnectApEx, or null. */
    public static String joined() {
        forThisApp();
        return joined;
    }

    /** The speaker's networks belong to one run of the app (each test has its own). */
    private static synchronized void forThisApp() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            clearAccessPoints();
        }
    }

    /** The phone sits on the speaker's access point: the speaker is its gateway. */
    public static void phoneOnSpeakerAp() {
        phoneOn(SPEAKER_AP, HOST);
    }

    /** The phone sits on a home network. */
    public static void phoneOnHomeNetwork(String ssid) {
        phoneOn(ssid, HOME_GATEWAY);
    }

    private static void phoneOn(String ssid, String gateway) {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        DhcpInfo dhcp = new DhcpInfo();
        String[] parts = gateway.split("\\.");
        for (int i = 3; i >= 0; i--) dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(parts[i]);
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build());
    }

    /** Answers each request the app made to join a Wi-Fi network: joined if the network is around and the password fits. */
    private static void answerWifiRequests() {
        answerPosted = 0;
        if (RuntimeEnvironment.getApplication() == null) return;
        // The shadow keeps each callback's request to itself.
        Map<ConnectivityManager.NetworkCallback, Object> registrations =
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        for (Map.Entry<ConnectivityManager.NetworkCallback, Object> entry : new ArrayList<>(registrations.entrySet())) {
            NetworkRequest request = ReflectionHelpers.getField(entry.getValue(), "request");
            if (answered.contains(entry.getKey()) || !(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) continue;
            answered.add(entry.getKey());
            WifiNetworkSpecifier specifier = (WifiNetworkSpecifier) request.getNetworkSpecifier();
            // Only an exact SSID is matched. A prefix or wildcard pattern is taken as plain text,
            // where Android matches the pattern.
            String ssid = specifier.ssidPatternMatcher.getPath();
            String key = specifier.wifiConfiguration.preSharedKey;
            String password = key == null ? "" : key.replaceAll("^\"|\"$", "");
            // No one approves the request here. Android first asks the user in a dialog, and calls
            // onUnavailable on a refusal or a timeout.
            if (find(ssid, password) != null) {
                phoneOnHomeNetwork(ssid);
                // Only onAvailable is called. Android follows it at once with
                // onCapabilitiesChanged and onLinkPropertiesChanged.
                entry.getKey().onAvailable(ShadowNetwork.newInstance(ssid.hashCode() & 0xffff));
            } else {
                entry.getKey().onUnavailable();
            }
        }
    }

    private static AccessPoint find(String ssid, String password) {
        forThisApp();
        for (AccessPoint ap : accessPoints) {
            if (ap.ssid.equals(ssid) && ap.password.equals(password)) return ap;
        }
        return null;
    }

    private static void serve(HttpExchange exchange) {
        int status = 200;
        String body;
        try {
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null || !query.startsWith("command=")) throw new HttpError(400, "no command");
            body = command(query.substring("command=".length()));
        } catch (HttpError e) {
            status = e.status;
            body = e.getMessage();
        } catch (RuntimeException e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            Console.print("speaker https: " + e);
        }
    }

    private static String command(String command) {
        for (Function<String, String> handler : handlers) {
            String reply = handler.apply(command);
            if (reply != null) return reply;
        }
        if (command.equals("wlanGetApListEx")) return apList();
        if (command.startsWith("wlanConnectApEx&")) return connect(command);
        return "unknown command";
    }

    private static String apList() {
        forThisApp();
        List<AccessPoint> strongestFirst = new ArrayList<>(accessPoints);
        strongestFirst.sort((a, b) -> Integer.compare(b.rssi, a.rssi));
        List<Map<String, String>> list = new ArrayList<>();
        for (AccessPoint ap : strongestFirst) {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("ssid", hex(ap.ssid));
            entry.put("bssid", ap.bssid);
            entry.put("rssi", String.valueOf(ap.rssi));
            entry.put("channel", String.valueOf(ap.channel));
            entry.put("auth", ap.password.isEmpty() ? "OPEN" : "WPA2PSK");
            entry.put("encry", ap.password.isEmpty() ? "NONE" : "AES");
            entry.put("extch", "0");
            list.add(entry);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("res", String.valueOf(list.size()));
        reply.put("aplist", list);
        return new Gson().toJson(reply);
    }

    /** wlanConnectApEx&ssid=HEX&ch=..&auth=..&encry=..&pwd=HEX&chext=1[&npwd=HEX], values raw as the app sends them. */
    private static String connect(String command) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : command.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String ssid = unhex(params.get("ssid"));
        String password = "NONE".equals(params.get("encry")) ? "" : unhex(params.get("pwd"));
        if (ssid == null || password == null) throw new HttpError(400, "bad request");
        if (find(ssid, password) == null) throw new HttpError(400, "cannot join " + ssid);
        joined = ssid;
        Console.print("speaker: joined " + ssid);
        return "OK";
    }

    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) out.append(String.format(Locale.ROOT, "%02X", b));
        return out.toString();
    }

    /** The UTF-8 text of a hex string; null when it is not hex. */
    private static String unhex(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < hex.length(); i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) return null;
            out.write(high << 4 | low);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A TLS context (the first provider: Robolectric installs Conscrypt) holding a fresh self-signed certificate for 127.0.0.1. */
    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("speaker").toFile();
        File keystore = new File(dir, "speaker.p12");
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        char[] password = hex(new String(random, StandardCharsets.ISO_8859_1)).toCharArray();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "speaker", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=ip:" + HOST, "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + output);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        keystore.delete();
        dir.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
