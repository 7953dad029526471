/*
 * Plain mutable holder for a token response, with every field kept as a string, including
 * expiresIn; toString labels them with underscored keys such as access_token.
 */
package app.alexa.model;

public class AlexaLoginItem {

    public String accessToken;
    public String refreshToken;
    public String tokenType;
    public String expiresIn;

    @Override
    public String toString() {
        return "AlexaLoginItem{" +
                "access_token='" + accessToken + '\'' +
                ", refresh_token='" + refreshToken + '\'' +
                ", token_type='" + tokenType + '\'' +
                ", expires_in='" + expiresIn + '\'' +
                '}';
    }
}
