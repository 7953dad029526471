/*
 * Builds the text commands sent to a device's HTTP API: buildCommandUrl gives the base URL ending
 * in "command=", and each other method returns one command string to append to it. Arguments are
 * joined with colons exactly as given, with no escaping.
 */
package app.alexa.command;

import app.alexa.config.AlexaConfig;

public class AlexaCommands {

    public static String loginStatusCommand() {
        return "isAlexaLogin";
    }

    public static String buildCommandUrl(String ip) {
        return (AlexaConfig.isModeEnabled() ? "https://" : "http://") + ip + "/httpapi.asp?command=";
    }

    public static String setAccessTokenCommand(String refreshToken, String clientId) {
        return "setAmazonAccessToken:" + refreshToken + ":" + clientId;
    }

    public static String getProfileCommand() {
        return "getAlexaProfile";
    }

    public static String setLanguageCommand(String language) {
        return "alexaSetLanguage:" + language;
    }


    public static String setTokenParamsCommand(String authorizationCode, String redirectUri) {
        return "setTokenParams:code=" + authorizationCode + ":redirect_uri=" + redirectUri;
    }

    public static String getDevInfoCommand() {
        return "getAvsDevInfo";
    }

    public static String setPromptCommand(String state) {
        return "talksetPrompt:" + state;
    }

    public static String logOutCommand() {
        return "alexaLogOut";
    }

    public static String getLanguageCommand() {
        return "alexaGetLanguage";
    }

    public static String getAsrStatusCommand() {
        return "getAsrStatus";
    }
}
