package app.statistics.model;

/**
 * The statistics server's answer to the device info: "success" in message, and in
 * data.awsMessage whether reporting is on, the levels to report, and the Firehose stream and
 * credentials events are sent with until expireTime.
 */
public class DeviceResponse {
    private String message;
    /**
     * Nested as data.awsMessage, and neither level has a default, so check both for null before
     * reading.
     */
    private ResponseData data;

    public String getMessage() {
        return message;
    }

    public ResponseData getData() {
        return data;
    }

    public static class ResponseData {
        private AwsMessage awsMessage;

        public AwsMessage getAwsMessage() {
            return awsMessage;
        }

        public static class AwsMessage {
            private int remoteEnabled;
            /** A JSON list in text form, e.g. ["INFO","ERROR"]. */
            private String appLevel;
            /** UTC, yyyy-MM-dd'T'HH:mm:ss'Z'. */
            private String expireTime;
            /**
             * endpoint, contentType and target describe the Firehose call. serviceName and region
             * scope the AWS signature.
             */
            private String endpoint;
            private String contentType;
            private String target;
            private String serviceName;
            private String region;
            private String streamName;
            /**
             * These are temporary credentials: the session token must go with the access and
             * secret key, and all three expire together.
             */
            private String accessKey;
            private String secretKey;
            private String sessionToken;

            public int getRemoteEnabled() {
                return remoteEnabled;
            }

            public String getAppLevel() {
                return appLevel;
            }

            public String getExpireTime() {
                return expireTime;
            }

            public String getEndpoint() {
                return endpoint;
            }

            public String getContentType() {
                return contentType;
            }

            public String getTarget() {
                return target;
            }

            public String getServiceName() {
                return serviceName;
            }

            public String getRegion() {
                return region;
            }

            public String getStreamName() {
                return streamName;
            }

            public String getAccessKey() {
                return accessKey;
            }

            public String getSecretKey() {
                return secretKey;
            }

            public String getSessionToken() {
                return sessionToken;
            }
        }
    }
}
