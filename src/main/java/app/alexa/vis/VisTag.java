/*
 * Pairs a tag with its value; the constants join the shared prefix with a three-letter code, so
 * VIS_TTS is "AXX+VIS+TTS".
 */
package app.alexa.vis;

public class VisTag {

    public static final String VIS_PREFIX = "AXX+VIS+";

    public static final String VIS_TTS = VIS_PREFIX + "TTS";

    public static final String VIS_IDL = VIS_PREFIX + "IDL";

    public static final String VIS_THK = VIS_PREFIX + "THK";

    public static final String VIS_LSN = VIS_PREFIX + "LSN";

    private String tag = "";
    private String value = "";

    public VisTag(String tag, String value) {
        this.tag = tag;
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }
}
