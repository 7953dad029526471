package app.statistics.model;

/**
 * The app and phone facts sent (as JSON) to the statistics server to register and get the upload
 * configuration.
 */
public class DeviceInfo {
    private String origin;
    private String appVersion;
    private String appName;
    private String osVersion;
    private String model;
    private String uuid;
    private int sdkType;
    private String sdkVersion;
    private String appKey;

    /**
     * There are no setters or getters, so an instance is fixed once built. sdkType is the only
     * number; the rest are text.
     */
    public DeviceInfo(String origin, String appVersion, String appName, String osVersion, String model, String uuid, int sdkType, String sdkVersion, String appKey) {
        this.origin = origin;
        this.appVersion = appVersion;
        this.appName = appName;
        this.osVersion = osVersion;
        this.model = model;
        this.uuid = uuid;
        this.sdkType = sdkType;
        this.sdkVersion = sdkVersion;
        this.appKey = appKey;
    }
}
