/*
 * Mutable session settings with empty-string defaults, except for a preset server URL.
 */
package app.alexa.model;

public class AlexaSessionParams {

    public String productId = "";
    public String deviceSerialNumber = "";
    public String serverUrl = "https://a000.service.example:3000";
    public String clientId = "";
    public String clientSecret = "";

}
