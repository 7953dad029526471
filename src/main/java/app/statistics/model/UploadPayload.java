package app.statistics.model;

/**
 * One log upload: the zip to send and the upload parameters as JSON.
 */
public class UploadPayload {
    private String uploadFilePath;
    /**
     * JSON kept as text and not parsed here. Nothing checks that uploadFilePath exists.
     */
    private String uploadParams;

    public String getUploadFilePath() {
        return uploadFilePath;
    }

    public void setUploadFilePath(String uploadFilePath) {
        this.uploadFilePath = uploadFilePath;
    }

    public String getUploadParams() {
        return uploadParams;
    }

    public void setUploadParams(String uploadParams) {
        this.uploadParams = uploadParams;
    }
}
