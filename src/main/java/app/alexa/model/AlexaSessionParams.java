package app.alexa.model;

/**
 * Mutable session holder; every field starts non-null, and serverUrl has a fixed default.
 */
public class AlexaSessionParams {

    public String uuid = "";
    public String ip = "";
    public String serverUrl = "https://a000.service.example:3000";
    public String code = "";
    public String redirectUri = "";

}
