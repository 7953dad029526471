/*
 * Every field is read-only through this class: it has getters but no setters or constructor, so
 * each field is null unless something fills it without calling this class's methods.
 */
package app.statistics.model;

/**
 * A music service sign-in, reported as the musicService event.
 */
public class LoginInfo {
    private String login;
    private String deviceId;
    private String userId;
    private String version;
    private String source;

    public String getLogin() {
        return login;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getVersion() {
        return version;
    }

    public String getSource() {
        return source;
    }
}
