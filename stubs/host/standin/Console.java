/*
 * README's start (stand-in for the phone's user and the app's JavaScript side): under Robolectric it starts the app as
 * Android does (MainApplication, then MainActivity), builds the native modules through the app's own ReactNativeHost
 * packages (JavaScriptSide), and reads lines from stdin:
 *   Module.method arg...   calls that @ReactMethod; args: "quoted strings", numbers, true/false, null, {json} (a ReadableMap)
 *   name arg...            a command a stand-in registered (help lists them)
 * It prints every promise result, callback argument and emitted event as it arrives, and each activity the app starts;
 * the app's own activities are opened as Android would (`back` leaves the front one) and closed once they finish.
 * start.sh runs main(), which runs this class through JUnitCore (its name must not end in Test, or the tests would run it).
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.JavaScriptSide;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Console {
    /** A console command; args are the words after its name ("quoted" words lose their quotes). */
    public interface Command {
        void run(List<String> args) throws Exception;
    }

    private static final String END = new String("end of input");
    private static final Map<String, String> usages = new TreeMap<>();
    private static final Map<String, Command> commands = new ConcurrentHashMap<>();
    /** Calls whose promise or callback has not answered yet, by "Module.method". */
    private static final Map<String, Integer> waiting = new ConcurrentHashMap<>();
    private static JavaScriptSide js;
    /** The app's own activities it started, front last. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private static boolean quit;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Registers a command; usage is the line help shows for it. */
    public static void command(String name, String usage, Command handler) {
        usages.put(name, usage);
        commands.put(name, handler);
    }

    public static void print(String text) {
        System.out.println(text);
    }

    /** Each stand-in registers its commands here (inside Robolectric's sandbox, where the app runs). */
    private static void registerStandIns() {
        Phone.register();
        SpeakerAlexa.register();
        SpeakerHttps.register();
        SpeakerNsd.register();
        SpeakerBle.register();
        Cloud.register();
    }

    @Test
    public void start() throws Exception {
        // Android runs the manifest's providers first (androidx.startup: ProcessLifecycleOwner, so discovery follows the foreground)
        AndroidStart.start();
        Application application = RuntimeEnvironment.getApplication();
        js = new JavaScriptSide(application);
        js.setListener(Console::show);
        command("help", "help                 this list", args -> help());
        command("wait", "wait MS              let the app run MS milliseconds", args -> run(Long.parseLong(args.get(0))));
        command("quit", "quit                 stop the app", args -> quit = true);
        command("back", "back                 the user leaves the front activity the app started", args -> {
            if (!screens.isEmpty()) screens.get(screens.size() - 1).get().onBackPressed();
        });
        registerStandIns();
        print("app started; modules " + js.modules.keySet() + "; type help");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                print("stdin: " + e);
            }
            lines.add(END);
        }, "console stdin");
        reader.setDaemon(true);
        reader.start();

        boolean echo = System.console() == null;
        while (!quit) {
            pump();
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null || line.trim().isEmpty()) continue;
            if (line == END) break;
            if (echo) print("> " + line.trim());
            execute(line.trim());
        }
        // End of input: let the calls still out answer (at most 30 s), then a little more for their events.
        long end = System.currentTimeMillis() + 30_000;
        while (!quit && !waiting.isEmpty() && System.currentTimeMillis() < end) pump();
        run(300);
    }

    private static long clock = System.nanoTime();

    /** Runs the app's loopers, its clock following real time, and prints the activities it started. */
    private static void pump() {
        long elapsed = (System.nanoTime() - clock) / 1_000_000;
        clock += elapsed * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        JavaScriptSide.idle();
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            String target = intent.getPackage() != null ? intent.getPackage()
                    : intent.getComponent() != null ? intent.getComponent().getPackageName() : null;
            print("activity " + intent.getAction() + " data=" + intent.getData() + " package=" + target);
            if (application.getPackageName().equals(target) && intent.getComponent() != null) open(intent);
        }
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (!screen.get().isFinishing()) continue;
            screens.remove(screen);
            screen.pause().stop().destroy();
        }
    }

    private static void open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(type, intent).setup());
            print("opened " + type.getSimpleName());
        } catch (ClassNotFoundException e) {
            print("error " + e);
        }
    }

    private static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            Thread.sleep(5);
        }
    }

    private static void execute(String line) {
        try {
            List<Object> words = parse(line);
            String name = String.valueOf(words.remove(0));
            Command command = commands.get(name);
            if (command != null) {
                List<String> args = new ArrayList<>();
                for (Object word : words) args.add(word instanceof String ? (String) word : String.valueOf(word));
                command.run(args);
            } else if (name.indexOf('.') > 0) {
                call(name.substring(0, name.indexOf('.')), name.substring(name.indexOf('.') + 1), words);
            } else {
                print("unknown command " + name + "; type help");
            }
        } catch (InvocationTargetException e) {
            print("error " + e.getCause());
        } catch (Exception e) {
            print("error " + e);
        }
    }

    /** Calls the @ReactMethod, turning each number into the type its parameter takes and {json} into text for a String. */
    private static void call(String moduleName, String methodName, List<Object> args) throws Exception {
        NativeModule module = js.modules.get(moduleName);
        if (module == null) throw new IllegalArgumentException("no module " + moduleName + "; modules " + js.modules.keySet());
        boolean answers = false;
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            List<Class<?>> types = new ArrayList<>();
            boolean takesAnswer = false;
            for (Class<?> type : method.getParameterTypes()) {
                if (type == Promise.class || type == Callback.class) takesAnswer = true;
                else types.add(type);
            }
            if (types.size() != args.size()) continue;
            for (int i = 0; i < args.size(); i++) args.set(i, convert(args.get(i), types.get(i)));
            answers = takesAnswer;
            break;
        }
        String name = moduleName + "." + methodName;
        if (answers) waiting.merge(name, 1, Integer::sum);
        try {
            js.call(moduleName, methodName, args.toArray());
        } catch (Exception e) {
            if (answers) answered(name);
            throw e;
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof ReadableMap && type == String.class) return value.toString(); // JSON text, as JSON.stringify
        if (!(value instanceof BigDecimal)) return value;
        BigDecimal number = (BigDecimal) value;
        if (type == int.class || type == Integer.class) return number.intValueExact();
        if (type == long.class || type == Long.class) return number.longValueExact();
        if (type == float.class || type == Float.class) return number.floatValue();
        if (type == double.class || type == Double.class) return number.doubleValue();
        return number.scale() <= 0 ? (Object) number.longValueExact() : (Object) number.doubleValue();
    }

    private static void answered(String name) {
        waiting.computeIfPresent(name, (key, count) -> count > 1 ? count - 1 : null);
    }

    /** Prints what reached JavaScript: resolve/reject/callback with the call's name, or an event with its name. */
    private static void show(JavaScriptSide.Message message) {
        if (!message.kind.equals("event")) answered(message.name);
        StringBuilder text = new StringBuilder(message.kind).append(' ').append(message.name);
        for (Object value : message.values) text.append(' ').append(format(value));
        print(text.toString());
    }

    private static String format(Object value) {
        if (value instanceof String) return new Gson().toJson(value);
        if (value instanceof Object[]) return new Gson().toJson(value);
        return String.valueOf(value);
    }

    private static void help() {
        print("Module.method arg...  call a native module; args: \"text\", 12, 1.5, true/false, null, {json}");
        for (Map.Entry<String, NativeModule> module : js.modules.entrySet()) {
            TreeMap<String, Integer> methods = new TreeMap<>();
            for (Method method : module.getValue().getClass().getMethods()) {
                if (!method.isAnnotationPresent(ReactMethod.class)) continue;
                int count = 0;
                for (Class<?> type : method.getParameterTypes()) if (type != Promise.class && type != Callback.class) count++;
                methods.put(method.getName(), count);
            }
            print("  " + module.getKey() + ": " + methods.toString().replace("=", "/"));
        }
        for (String usage : usages.values()) print(usage);
    }

    /** Splits a line into words: "quoted strings", {json} objects (a ReadableMap), numbers, true/false/null, words. */
    static List<Object> parse(String line) {
        List<Object> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder text = new StringBuilder();
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < line.length()) i++;
                    text.append(line.charAt(i));
                }
                if (i >= line.length()) throw new IllegalArgumentException("unclosed quote");
                words.add(text.toString());
                i++;
            } else if (c == '{') {
                int start = i, depth = 0;
                boolean quoted = false;
                for (; i < line.length(); i++) {
                    char d = line.charAt(i);
                    if (quoted && d == '\\') i++;
                    else if (d == '"') quoted = !quoted;
                    else if (!quoted && d == '{') depth++;
                    else if (!quoted && d == '}' && --depth == 0) break;
                }
                if (i >= line.length()) throw new IllegalArgumentException("unclosed {");
                ReadableMap map = new JsonReadableMap(line.substring(start, ++i));
                words.add(map);
            } else {
                int start = i;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) i++;
                String word = line.substring(start, i);
                if (word.equals("true") || word.equals("false")) words.add(Boolean.valueOf(word));
                else if (word.equals("null")) words.add(null);
                else if (word.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) words.add(new BigDecimal(word));
                else words.add(word);
            }
        }
        return words;
    }
}
