/*
 * Immutable set of device identifiers for a login or splash flow. Because the constructor is
 * private, instances come only from AlexaLoginParamsBuilder, whose build copies the four collected
 * values into a new object.
 */
package app.alexa.model;

public class AlexaLoginParams {

    private String upnpUuid;
    private String uuid;
    private String ip;

    private String alexaVer;

    public String getAlexaVer() {
        return alexaVer;
    }

    public String getIp() {
        return ip;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUpnpUuid() {
        return upnpUuid;
    }



    private AlexaLoginParams() {
    }

    /**
     * Setters may be called in any order and return the builder for chaining. Any field never set
     * stays null in the built object, and one builder can produce several independent instances.
     */
    public static class AlexaLoginParamsBuilder {
        private String upnpUuid;
        private String uuid;
        private String ip;
        private String alexaVer;

        public AlexaLoginParamsBuilder setAlexaVer(String alexaVer) {
            this.alexaVer = alexaVer;
            return this;
        }

        public AlexaLoginParams build() {
            AlexaLoginParams params = new AlexaLoginParams();
            params.upnpUuid = this.upnpUuid;
            params.uuid = this.uuid;
            params.ip = this.ip;
            params.alexaVer = this.alexaVer;
            return params;
        }

        public AlexaLoginParamsBuilder setIp(String ip) {
            this.ip = ip;
            return this;
        }

        public AlexaLoginParamsBuilder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public AlexaLoginParamsBuilder setUpnpUuid(String upnpUuid) {
            this.upnpUuid = upnpUuid;
            return this;
        }
    }
}
