package app.alexa.model;

/**
 * Maps the supported Alexa locale codes to display names; getLanguageName compares the exact code
 * against each constant in turn.
 */
public class AlexaLanguages {
    /**
     * "en-US"-English US
     */
    public final static String LOCALE_EN_US = "en-US";
    /**
     * "en-GB"-English UK
     */
    public final static String LOCALE_EN_GB = "en-GB";
    /**
     * "de-DE"-Deutsch
     */
    public final static String LOCALE_DE_DE = "de-DE";
    /**
     * "en-CA"-English Canada
     */
    public final static String LOCALE_EN_CA = "en-CA";
    /**
     * "ja-JP"-Japan
     */
    public final static String LOCALE_JA_JP = "ja-JP";
    /**
     * "en-IN"-English India
     */
    public final static String LOCALE_EN_IN = "en-IN";
    /**
     * "en-AU"-English Australia
     */
    public final static String LOCALE_EN_AU = "en-AU";

    /**
     * "fr-FR"-French
     */
    public final static String LOCALE_FR_FR = "fr-FR";

    /**
     * Matching is case-sensitive, so "en-us" finds nothing; an unknown code returns an empty
     * string, and a null argument throws NullPointerException because equals is called on it.
     */
    public static String getLanguageName(String alexaLang) {
        if (alexaLang.equals(LOCALE_EN_US)) {
            return "English (United States)";
        } else if (alexaLang.equals(LOCALE_EN_GB)) {
            return "English (United Kingdom)";
        } else if (alexaLang.equals(LOCALE_DE_DE)) {
            return "Deutsch";
        } else if (alexaLang.equals(LOCALE_EN_CA)) {
            return "Canada";
        } else if (alexaLang.equals(LOCALE_JA_JP)) {
            return "Japanese";
        } else if (alexaLang.equals(LOCALE_EN_IN)) {
            return "English (India)";
        } else if (alexaLang.equals(LOCALE_EN_AU)) {
            return "English (Australia)";
        } else if (alexaLang.equals(LOCALE_FR_FR)) {
            return "French";
        }
        // Callers can treat the empty string as the marker for an unlisted locale; no exception is
        // raised in that case.
        return "";
    }
}
