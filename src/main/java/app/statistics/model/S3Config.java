package app.statistics.model;

/**
 * The statistics server's answer to a log upload request: in data.awsMessage the temporary S3
 * credentials, the bucket and object key to put the zip at, its download URL, and the names of
 * the metadata entries carrying the mail (content, subject, recipients, in that order).
 */
public class S3Config {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private AwsMessage awsMessage;

        public AwsMessage getAwsMessage() {
            return awsMessage;
        }

        public static class AwsMessage {
            /**
             * Temporary credentials: the session token has to travel with the access and secret
             * key.
             */
            private String accessKey;
            private String secretKey;
            private String sessionToken;
            private String bucket;
            private String objectKey;
            private String downloadUrl;
            /**
             * Their order is content, subject, recipients. EmailContent lists subject, recipients,
             * content, so pair them by name, not by position.
             */
            private java.util.List<String> emailHeaders;

            public String getAccessKey() {
                return accessKey;
            }

            public String getSecretKey() {
                return secretKey;
            }

            public String getSessionToken() {
                return sessionToken;
            }

            public String getBucket() {
                return bucket;
            }

            public String getObjectKey() {
                return objectKey;
            }

            public String getDownloadUrl() {
                return downloadUrl;
            }

            public java.util.List<String> getEmailHeaders() {
                return emailHeaders;
            }
        }
    }
}
