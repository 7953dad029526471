/*
 * Holds a process-wide Alexa mode and saved-enabled flag in static fields, which the static
 * queries read. An instance made by the builder carries pending values, and only apply() copies
 * them into the shared statics, so building alone changes nothing.
 */
package app.alexa.config;

public class AlexaConfig {

    public final static int MODE_OFF = 0;

    public final static int MODE_ON = 1;

    public final static int MODE_DEFAULT = 2;

    private static int mode = MODE_DEFAULT;

    private static boolean savedEnabled;

    private int pendingMode = MODE_DEFAULT;

    private boolean pendingEnabled = false;

    /**
     * True for MODE_ON, MODE_DEFAULT and any other value except MODE_OFF, since setMode does not
     * check its range.
     */
    public static boolean isModeEnabled() {
        return mode != MODE_OFF;
    }

    public static boolean isModeOn() {
        return mode == MODE_ON;
    }

    public static boolean isModeDefault() {
        return mode == MODE_DEFAULT;
    }

    public static boolean isSavedEnabled() {
        return savedEnabled;
    }

    /**
     * Overwrites both shared values at once; every later static query, and every URL built by
     * AlexaCommands.buildCommandUrl, sees the new mode.
     */
    public void apply() {
        mode = pendingMode;
        savedEnabled = pendingEnabled;
    }

    private AlexaConfig() {
    }

    public static class AlexaConfigBuilder {
        int mode = MODE_DEFAULT;
        boolean pendingEnabled = true;
        boolean saved = false;

        public AlexaConfigBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public AlexaConfigBuilder setSaved(boolean saved) {
            this.saved = saved;
            return this;
        }

        public AlexaConfig build() {
            AlexaConfig config = new AlexaConfig();
            config.pendingMode = mode;
            config.pendingEnabled = pendingEnabled;
            return config;
        }

        public AlexaConfigBuilder setPendingEnabled(boolean pendingEnabled) {
            this.pendingEnabled = pendingEnabled;
            return this;
        }
    }

}
