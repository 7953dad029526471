/*
 * Stand-in for the speaker's Alexa side (code-based linking, "CBL"), answered through SpeakerHttps: the sign-in state
 * alexaCBLStatus reports (signed out with the cbl-code sign-in page in msg, signed in, stopping), the Alexa language,
 * alexaResetAuth, and the sign-in page itself. (Whether the phone has the Alexa app: Phone's "app" command.)
 */
package standin;

import java.util.Random;

public final class SpeakerAlexa {
    /** alexaCBLStatus states (the app's CBLStatus): waiting for the code to be entered, signed in, stopping. */
    public static final int SIGNED_OUT = 1, SIGNED_IN = 2, STOPPING = 4;
    private static final String PAGE = "alexaCblPage&cbl-code=";

    private static int state;
    private static String code;
    private static String language;
    private static boolean answering;

    private SpeakerAlexa() {
    }

    /** Signs the speaker out with its first language, and has SpeakerHttps (started) pass it the Alexa commands. */
    public static synchronized void start() throws Exception {
        SpeakerHttps.start();
        signOut();
        language = "en-US";
        if (!answering) SpeakerHttps.addHandler(SpeakerAlexa::answer);
        answering = true;
    }

    public static void register() {
        try {
            start();
        } catch (Exception e) {
            throw new IllegalStateException("speaker https: " + e, e);
        }
        Console.command("alexaSignInPage", "alexaSignInPage  (the person enters the speaker's code on its sign-in page)",
                args -> Console.print(completeSignIn() ? "speaker: Alexa signed in" : "speaker: no sign-in page open"));
        Console.command("alexaStop", "alexaStop  (the speaker's Alexa client stops)", args -> {
            stop();
            Console.print("speaker: Alexa stopping");
        });
    }

    /** The reply body for an Alexa command, or null when the command is not one of them. */
    static synchronized String answer(String command) {
        if (command.equals("alexaCBLStatus")) {
            return "{\"state\":" + state + ",\"msg\":\"" + (state == SIGNED_OUT ? pageUrl() : "") + "\"}";
        } else if (command.equals("alexaGetLanguage")) {
            return language;
        } else if (command.startsWith("alexaSetLanguage:")) {
            language = command.substring("alexaSetLanguage:".length());
            return "OK";
        } else if (command.equals("alexaResetAuth")) {
            signOut();
            return "OK";
        } else if (command.startsWith(PAGE)) {
            return "<html><body>Sign in with Amazon, then enter the code " + code + "</body></html>";
        }
        return null;
    }

    /** The sign-in page the speaker's code points at while it is signed out. */
    public static synchronized String pageUrl() {
        return "https://127.0.0.1/httpapi.asp?command=" + PAGE + code;
    }

    /** The person enters the code on the sign-in page: a signed-out speaker then gets its token. */
    public static synchronized boolean completeSignIn() {
        if (state != SIGNED_OUT) return false;
        state = SIGNED_IN;
        return true;
    }

    public static synchronized void stop() {
        state = STOPPING;
    }

    public static synchronized int state() {
        return state;
    }

    /** A signed-out speaker asks for a new code pair. */
    private static void signOut() {
        state = SIGNED_OUT;
        code = String.format("%06X", new Random().nextInt(0x1000000));
    }
}
