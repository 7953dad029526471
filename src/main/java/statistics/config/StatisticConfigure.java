/*
 * Collects app analytics events and diagnostic log records, keeps them in a local database through
 * an event DAO, and sends them through a statistics API client, with log files shipped separately
 * to S3. initialize must run first: it opens the store, builds the singleton (which reads package
 * info, creates or reuses a UUID and hooks activity lifecycle callbacks), fetches remote config
 * that sets the reporting switch and allowed levels, and starts a 15-minute retry loop. Now events
 * are sent at once and stored only when sending fails or expires; delayed events are stored first
 * and sent in a batch once 50 pile up. Log upload copies, encrypts and zips a directory on a
 * worker thread, gets temporary credentials from the server, then uploads with TransferUtility,
 * retrying once on failure. Most state lives in static fields shared by all these paths.
 */
package statistics.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import statistics.config.bean.EmailMessage;
import statistics.config.bean.EventRecord;
import statistics.config.bean.DeviceInfo;
import statistics.config.bean.LogRecord;
import statistics.config.bean.LogUploadRequest;
import statistics.config.bean.UploadResponse;
import statistics.config.bean.UploadResult;
import statistics.config.bean.UploadTask;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zentalia.statistics.model.OnGetUpLoadMessageListener;
import com.zentalia.statistics.model.OnUpDeviceListener;
import com.zentalia.statistics.model.OnUpEventListener;
import com.zentalia.statistics.model.OnUpEventsListener;
import com.zentalia.statistics.model.OnUpLoadLogListener;
import com.zentalia.statistics.model.StatisticModel;
import com.zentalia.statistics.utils.EventConfigUtils;
import com.zentalia.statistics.utils.EventDao;
import com.zentalia.statistics.utils.FileEncryptor;
import com.zentalia.statistics.utils.StatisticConstants;
import com.zentalia.statistics.utils.StatisticDbHelper;
import com.zentalia.statistics.utils.StatisticLog;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticConfigure {
    /**
     * Threshold checked in recordDelayedEvent: once the stored delayed events reach 50 and no
     * batch upload is pending, the whole stored set is sent in one request.
     */
    public static final int MAX_DELAYED_EVENTS = 50;
    /**
     * 1000 * 60 * 15 = 900000 ms, so refreshTask runs every 15 minutes after its first run.
     */
    public static final long REFRESH_INTERVAL_MS = 1000 * 60 * 15;
    private static final String TAG = "StatisticConfigure";

    /**
     * Built once by initialize; the lifecycle callbacks go through it to report the background
     * transition.
     */
    private static StatisticConfigure instance;

    /**
     * 标识是否调用了initialize函数初始化
     */
    private static boolean initialized;
    /**
     * Set by the constructor and used for config storage, the lifecycle registration and
     * TransferUtility.
     */
    static Application appContext;
    private static String appVersionCode;

    static Gson gson;
    private static String appName;
    @SuppressLint("StaticFieldLeak")
    private static StatisticModel statisticsApi;
    /**
     * Goes up on every activity start and down on every stop; a value of zero means no activity is
     * visible, which triggers the background event.
     */
    private static int activeActivityCount;
    private static int platformType;
    private static int formatVersion;
    /**
     * Starts true and is overwritten from the server's report switch (1 means on) by
     * registerDevice and fetchRemoteConfig; while false, both record methods drop every event.
     */
    private static boolean reportingEnabled = true;
    /**
     * Set true by recordDelayedEvent and false by recordNowEvent, so it reflects the kind of the
     * last recorded event; registerDevice uses it to choose which stored kind to resend.
     */
    private static boolean hasDelayedEvents;
    /**
     * True while a batch from uploadEvents is waiting for its reply; every callback clears it.
     * recordDelayedEvent skips its threshold flush while it is set.
     */
    private static boolean uploadingEvents;
    /**
     * Stored as the report type of each EventRecord and used as the query key when reading stored
     * events back.
     */
    private static String NOW_EVENT_TYPE = "now";
    private static String DELAY_EVENT_TYPE = "delay";
    public static String sdkVersion = "1.1";
    public static String customData = "";
    /**
     * Created when the class loads, so it binds to the looper of the loading thread, and
     * refreshTask runs on that thread.
     */
    private static Handler handler = new Handler();
    /**
     * Runs the retry pass and then reposts itself, giving an endless 15-minute loop started once
     * by initialize.
     */
    private static Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                retryFailedReports();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The repost sits outside the try, so an exception in the retry pass does not stop the
            // loop.
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };
    /**
     * Replaced by a new DAO on every initialize call; all static paths read through this field.
     */
    static EventDao eventStore;
    private PackageInfo packageInfo;

    /**
     * Reads the version code and label from the package manager, makes sure a UUID exists and
     * registers lifecycle callbacks. On the first launch no UUID is stored, so a 16-length random
     * hex is saved and no openApp event is sent; every later launch reports openApp instead.
     */
    private StatisticConfigure(Application application) {
        appContext = application;
        statisticsApi = new StatisticModel(application);
        gson = new Gson();
        PackageManager packageManager = application.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Platform type 1 goes into the device info; format version 2 goes into every event
        // payload as a string.
        platformType = 1;
        formatVersion = 2;
        appVersionCode = "" + packageInfo.versionCode;

        // The app name is the label resource, or the literal label when the app declares one.
        CharSequence label = packageInfo.applicationInfo.loadLabel(packageManager);
        appName = label.toString();
        Log.d("STATISTICS_TAG", "StatisticConfigure appname=" + appName);
        String uuid = EventConfigUtils.getConfigString(application, "UUID_KEY", "");
        // An empty stored UUID marks the first launch; the new UUID is read back later by every
        // payload builder.
        if (uuid.equals("")) {
            EventConfigUtils.saveConfigString(application, "UUID_KEY", EventConfigUtils.randomHex(16));
        } else {
            // Runs while the constructor is still running; recordNowEvent needs only initialized
            // (already true), statisticsApi (already set) and the saved level list, so it works
            // before instance is assigned.
            reportOpenApp();
        }

        registerLifecycleCallbacks();
    }

    /**
     * Sets the flag and a fresh event store before building the singleton, because the
     * constructor's openApp report already goes through recordNowEvent. Repeated calls reuse the
     * instance and post the retry loop only once, but still replace the store and customData,
     * refetch remote config and run the unsent-record check.
     */
    public static StatisticConfigure initialize(Application application, String data) {
        initialized = true;
        eventStore = new EventDao(StatisticDbHelper.getDatabase(application));

        if (instance == null) {
            instance = new StatisticConfigure(application);
            // 10 * 1000 = 10 s before the first retry pass; after that refreshTask reschedules
            // itself every 15 minutes.
            handler.postDelayed(refreshTask, 10 * 1000);
        }
        customData = data;
        // The reply arrives later, so events recorded right after initialize are filtered by the
        // switch and levels saved from an earlier run.
        fetchRemoteConfig();
        reportAppKillIfUnsent();
        return instance;
    }

    /**
     * Saves a log record for the next BLE connect event. An ERROR level at once records a
     * BLEConnectFail now event, which takes all stored records, including this one, as its payload
     * and clears them.
     */
    public static void recordModel(LogRecord model) {
        if (!initialized) {
            return;
        }
        eventStore.saveModel(model);
        if (model.getLevel().equals("ERROR")) {
            recordNowEvent("ERROR", "BLEConnectFail", null);
        }
    }

    /**
     * Called when a send reports expired credentials. Registers the device again and, on a success
     * reply carrying an AWS message, updates the reporting switch and saved message, then resends
     * stored events.
     */
    public static void registerDevice(final Object object) {
        if (!initialized) {
            return;
        }
        try {
            String uuid = EventConfigUtils.getConfigString(appContext, "UUID_KEY", "");
            DeviceInfo deviceInfo = new DeviceInfo("android", appVersionCode, appName, Build.VERSION.RELEASE, Build.MODEL, uuid, platformType, sdkVersion, customData);
            final String message = gson.toJson(deviceInfo);

            statisticsApi.initDevice(appName, message, uuid, new OnUpDeviceListener() {

                @Override
                public void onError(String errorMsg) {
                }

                @Override
                public void onSuccess(UploadResponse dataBean) {
                    try {
                        // The status must contain "success"; a null reply, a null status or any
                        // other status ends the handling with nothing stored or sent.
                        if (dataBean == null || dataBean.getStatus() == null || !dataBean.getStatus().contains("success")) {
                            return;
                        }

                        UploadResponse.ResponseData.AwsMessage awsMessage = dataBean.getData().getAwsMessage();
                        if (awsMessage == null) {
                            return;
                        }
                        reportingEnabled = dataBean.getData().getAwsMessage().getReportSwitch() == 1;
                        EventConfigUtils.saveAwsMessage(appContext, dataBean.getData().getAwsMessage());
                        List<EventRecord> localEventData;
                        // After a delayed event all stored delayed events go as one batch.
                        // Otherwise stored now events go as a batch when there are more than one,
                        // or through sendEvent when there is exactly one. Example: 3 stored now
                        // events give one request with 3 contents, 1 gives a single send, 0 sends
                        // nothing.
                        if (hasDelayedEvents) {
                            localEventData = eventStore.getEvents(DELAY_EVENT_TYPE);
                            uploadEvents(localEventData);
                        } else {
                            localEventData = eventStore.getEvents(NOW_EVENT_TYPE);
                            if (localEventData.size() > 1) {
                                uploadEvents(localEventData);
                            } else if (localEventData.size() == 1) {
                                sendEvent(localEventData.get(0));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the device uid that BLE connect events attach as deviceUid.
     */
    public static void saveDeviceUid(String deviceUid) {
        if (!initialized) {
            return;
        }
        EventConfigUtils.saveDeviceUid(appContext, deviceUid);
    }

    /**
     * Builds a JSON payload with formatVersion, uuid, origin, currentTime, action and the optional
     * data, then stores it under the delay type. The level only filters the event and is not
     * written into the payload, unlike in recordNowEvent.
     */
    public static void recordDelayedEvent(String level, String action, Map<String, String> data) {
        if (!initialized) {
            return;
        }
        try {
            String uuid = EventConfigUtils.getConfigString(appContext, "UUID_KEY", "");
            if (!reportingEnabled) {
                return;
            }
            List<String> needLevelModels = EventConfigUtils.loadNeedLevels(appContext);
            // With no saved level list, no event passes the filter, so every delayed event is
            // dropped until remote config has saved one.
            if (needLevelModels == null) {
                Log.d("STATISTICS_TAG", TAG + "找不到对应的level");
                return;
            }
            if (!needLevelModels.contains(level)) {
                return;
            }

            // Set only once the event has passed both filters, so dropped events do not change
            // which kind registerDevice resends.
            hasDelayedEvents = true;
            EventRecord eventRecord = new EventRecord();
            Map<String, Object> map = new HashMap<>();
            map.put("formatVersion", "" + formatVersion);
            map.put("uuid", uuid);
            map.put("origin", "android");
            map.put("currentTime", EventConfigUtils.formatUtcNow());
            map.put("action", action);

            if (data != null) {
                map.put("data", data);
            }
            String content = gson.toJson(map);

            eventRecord.setContent(content);
            eventRecord.setReportType(DELAY_EVENT_TYPE);
            // The millisecond timestamp string is the key that deleteEvent uses to remove the
            // record after a successful upload.
            eventRecord.setReportDate("" + System.currentTimeMillis());
            eventStore.saveEvent(eventRecord);

            // Example: with 49 stored the event just waits; saving the 50th sends all 50. While a
            // batch is pending, new events pile up and go with the next threshold hit or the next
            // retry pass.
            if (!uploadingEvents) {
                List<EventRecord> localEventData = eventStore.getEvents(DELAY_EVENT_TYPE);
                if (localEventData.size() >= MAX_DELAYED_EVENTS) {
                    uploadEvents(localEventData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a map with FILE_PATH and, for the storage path, uuid and logType; an optional
     * EMAIL_MSG turns into S3 metadata later. The listener is called directly on the early
     * failures, so it must not be null here; success is reported later from the transfer listener.
     */
    public static void uploadLog(final Map<String, String> map, final OnUpLoadLogListener listener) {
        if (!initialized) {
            listener.onFaile(new Exception("埋点未打开"));
            return;
        }
        try {

            final LogUploadRequest uploadRequest = new LogUploadRequest();
            // Math.random() * 0xffff + 1 lies in [1, 65536), so the cast gives 1 to 65535; for
            // example 12345 becomes "3039". It is put into the caller's map before serializing, so
            // it travels inside the upload message.
            map.put("confirmationID", Integer.toHexString((int) (Math.random() * 0xffff + 1)));
            // The message is serialized before the path check, so it also carries FILE_PATH and is
            // the same text parsed back in LogUploadListener.
            uploadRequest.setMessage(gson.toJson(map));
            String filePath = map.get("FILE_PATH");
            if (filePath == null || filePath.equals("")) {
                listener.onFaile(new Exception("上传文件路径不能为空！"));
                return;
            }
            // The millisecond folder keeps each upload's copies apart, for example
            // STORAGE_DIR/appName/S3Logs/uuid/logType/millis/ with encrypt/ and zip/log.zip below
            // it.
            String baseDir = StatisticConstants.STORAGE_DIR + File.separator + appName + File.separator + "S3Logs" + File.separator + map.get("uuid") + File.separator + map.get("logType") + File.separator + System.currentTimeMillis() + File.separator;
            final String zipPath = baseDir + "zip" + File.separator + "log.zip";
            final String encryptDir = baseDir + "encrypt" + File.separator;
            // Encryption runs on the copy, so the files under FILE_PATH are left as they were.
            if (EventConfigUtils.copyDirectory(filePath, encryptDir)) {//copy文件到加密文件夹
                FileEncryptor encrypt = new FileEncryptor();
                try {
                    encrypt.encryptFiles(encryptDir);//加密文件
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFaile(new Exception("文件加密失败"));
                    return;
                }
                // Zipping and the upload request run off the calling thread; failures in them
                // reach the listener from that worker thread.
                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            if (EventConfigUtils.zipFolder(encryptDir, zipPath)) {//压缩文件夹
                                uploadRequest.setUploadFilePath(zipPath);
                                // Retry count 0 marks a first attempt, which may still be retried
                                // once.
                                uploadFile(uploadRequest, listener, 0);//上传文件
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onFaile(new Exception("文件压缩失败1"));
                        }
                    }
                };
                new Thread(runnable).start();
            } else {
                listener.onFaile(new Exception("文件处理异常"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds S3 user metadata from the EMAIL_MSG JSON. The server lists the metadata key names,
     * read by position as content, subject and recipients. Each matching field value is Base64
     * encoded with NO_WRAP; the content gets a ConfirmationID header and a |downloadUrl|
     * placeholder, and an empty recipients value is left out. Malformed JSON returns null.
     */
    private static ObjectMetadata buildMetadata(UploadTask dataBean, String confirmationID, String jsonDataValue) {
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            Map<String, String> map = new HashMap<>();
            final String fieldSubjectKey = dataBean.getResult().getUploadInfo().getMetadataKeys().get(1);
            final String fieldRecipientsKey = dataBean.getResult().getUploadInfo().getMetadataKeys().get(2);
            final String fieldContentKey = dataBean.getResult().getUploadInfo().getMetadataKeys().get(0);
            // String.replace removes every occurrence of "json=", not only a leading one.
            String jsonData = jsonDataValue.replace("json=", "");

            final EmailMessage emailMessage = gson.fromJson(jsonData, EmailMessage.class);
            for (int i = 0; i < emailMessage.getFields().size(); i++) {
                EmailMessage.MessageField field = emailMessage.getFields().get(i);
                if (field.getName().equals("content")) {
                    String contentValue = "ConfirmationID:" + confirmationID + "\n\n";
                    contentValue += field.getValue() + "\n\n";
                    contentValue += "\nDownloadUri:" + "|downloadUrl|";
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    String content = Base64.encodeToString(contentValue.getBytes(), Base64.NO_WRAP);
                    map.put(fieldContentKey, content);
                }

                if (field.getName().equals("subject")) {
                    String subjectValue = field.getValue();
                    String subject = Base64.encodeToString(subjectValue.getBytes(), Base64.NO_WRAP);
                    map.put(fieldSubjectKey, subject);
                }
                if (field.getName().equals("recipients")) {
                    if (!field.getValue().equals("")) {
                        String recipientsValue = field.getValue();
                        String recipients = Base64.encodeToString(recipientsValue.getBytes(), Base64.NO_WRAP);
                        map.put(fieldRecipientsKey, recipients);
                    }
                }
            }
            metadata.setUserMetadata(map);
            return metadata;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the same device registration as registerDevice, but on success also saves the allowed
     * level list and does not resend events. The app level arrives as a JSON array string, for
     * example ["ERROR","INFO"], parsed into a string list that the record methods filter against.
     */
    private static void fetchRemoteConfig() {
        try {
            final String uuid = EventConfigUtils.getConfigString(appContext, "UUID_KEY", "");

            EventConfigUtils.isExpired(appContext);
            DeviceInfo deviceInfo = new DeviceInfo("android", appVersionCode, appName, Build.VERSION.RELEASE, Build.MODEL, uuid, platformType, sdkVersion, customData);
            String json = gson.toJson(deviceInfo);
            StatisticLog.debug("STATISTICS_TAG", TAG + "json=" + json);
            statisticsApi.initDevice(appName, json, uuid, new OnUpDeviceListener() {
                @Override
                public void onError(String errorMsg) {
                }

                @Override
                public void onSuccess(UploadResponse dataBean) {
                    try {
                        if (dataBean == null || dataBean.getStatus() == null || !dataBean.getStatus().contains("success")) {
                            return;
                        }
                        UploadResponse.ResponseData.AwsMessage awsMessage = dataBean.getData().getAwsMessage();
                        if (awsMessage == null) {
                            return;
                        }
                        reportingEnabled = awsMessage.getReportSwitch() == 1;
                        EventConfigUtils.saveAwsMessage(appContext, dataBean.getData().getAwsMessage());
                        if (awsMessage.getAppLevel() != null) {

                            String appLevelData = awsMessage.getAppLevel();
                            Type type = new TypeToken<List<String>>() {
                            }.getType();
                            List<String> needLevelModels = gson.fromJson(appLevelData, type);
                            StatisticLog.debug("STATISTICS_TAG", TAG + "dataBean.getAppLevel()=" + awsMessage.getAppLevel());
                            EventConfigUtils.saveNeedLevels(appContext, needLevelModels);
                        } else {
                            StatisticLog.debug("STATISTICS_TAG", TAG + "云端没有返回applevel");
                        }
                    } catch (Exception e) {
                        StatisticLog.info("STATISTICS_TAG", TAG + "e=" + e);
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportOpenApp() {
        recordNowEvent("INFO", "openApp", null);
    }

    /**
     * Called from onActivityStopped when the last visible activity stops.
     */
    private void reportBackgroundApp() {
        recordNowEvent("INFO", "backgroundApp", null);
    }

    /**
     * Log records still stored at startup were never flushed by a BLE connect event. Adding an
     * ERROR appKill record goes through recordModel, so a BLEConnectFail event sends all of them
     * together and clears the store.
     */
    private static void reportAppKillIfUnsent() {
        Log.d("STATISTICS_TAG", TAG + "getFailUploadModel 执行了");
        List<LogRecord> models = eventStore.getModels();
        if (models != null && models.size() > 0) {
            Log.d("STATISTICS_TAG", TAG + "getFailUploadModel 存在未上传的model");
            final LogRecord model = new LogRecord();
            model.setLevel("ERROR");
            model.setAction("appKill");
            model.setTime((Object) EventConfigUtils.formatUtcNow());
            recordModel(model);
        }
    }

    /**
     * Sends every stored now event and every stored delayed event as two separate batches, then
     * requests every stored upload again with no listener.
     */
    private static void retryFailedReports() {
        if (!initialized) {
            return;
        }
        StatisticLog.debug("STATISTICS_TAG", TAG + "getFaliReport");
        List<EventRecord> nowEventList = eventStore.getEvents(NOW_EVENT_TYPE);
        List<EventRecord> delayEventList = eventStore.getEvents(DELAY_EVENT_TYPE);
        final List<LogUploadRequest> reportList = eventStore.getUploadRequests();
        if (nowEventList.size() > 0) {
            uploadEvents(nowEventList);
        }
        // Any stored delayed events are sent once; the uploadingEvents flag is not checked here.
        if (delayEventList.size() > 0) {
            uploadEvents(delayEventList);
        }
        for (int j = 0; j < reportList.size(); j++) {
            // Retry count 0, so each stored upload may fail once more and retry once before being
            // stored again.
            uploadFile(reportList.get(j), null, 0);
        }
    }

    private void registerLifecycleCallbacks() {
        if (appContext != null) {
            appContext.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    activeActivityCount++;
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    activeActivityCount--;

                    // Example: start A (1), start B (2), stop A (1), stop B (0), and only the last
                    // stop sends backgroundApp.
                    if (activeActivityCount == 0 && instance != null) {
                        instance.reportBackgroundApp();
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    /**
     * Records the outcome of a log upload as a now event: "1" on a completed transfer, "0" on a
     * missing file, a transfer error or a failed state.
     */
    static void reportUploadResult(String result, String filekey) {
        if (!initialized) {
            return;
        }
        String uuid = EventConfigUtils.getConfigString(appContext, "UUID_KEY", "");
        Map<String, String> map = new HashMap<>();
        map.put("uuid", uuid);
        map.put("fileKey", filekey);
        map.put("result", result);
        recordNowEvent("INFO", "uploadLog", map);
    }

    /**
     * Builds the event JSON and sends it at once. The event passes only when reporting is on and
     * its level is in the saved list. BLE connect actions also take every stored log record as
     * their payload.
     */
    public static void recordNowEvent(String level, String action, Map<String, String> data) {
        if (!initialized) {
            StatisticLog.info("STATISTICS_TAG", "埋点没有打开");
            return;
        }
        try {
            if (!reportingEnabled) {
                return;
            }
            List<String> needLevels = EventConfigUtils.loadNeedLevels(appContext);
            if (needLevels == null) {
                Log.d("STATISTICS_TAG", TAG + "获取不到对应的level");
                return;
            }
            Log.d("STATISTICS_TAG", TAG + "needloads.size=" + needLevels.size());

            if (!needLevels.contains(level)) {
                return;
            }
            EventRecord eventRecord = new EventRecord();
            // Cleared so the next registerDevice success resends now events rather than the
            // delayed batch.
            hasDelayedEvents = false;
            Map<String, Object> map = new HashMap<>();
            map.put("formatVersion", "" + formatVersion);
            map.put("uuid", EventConfigUtils.getConfigString(appContext, "UUID_KEY", ""));
            map.put("origin", "android");
            map.put("currentTime", EventConfigUtils.formatUtcNow());
            map.put("action", action);
            map.put("level", level);

            // Stored records become the payload, the module comes from the last stored record and
            // the deviceUid from saveDeviceUid. One WARNING record raises the event level to
            // WARNING after the filter has passed the original level. Records are cleared before
            // sending, so afterwards they live only inside this event's content.
            if (action.equals("BLEConnectSuccess") || action.equals("BLEConnectFail")) {
                List<LogRecord> modelList = eventStore.getModels();
                List<String> levelList = eventStore.getModelLevels();
                Map<String, List<LogRecord>> payloadMap = new HashMap<>();
                payloadMap.put("payload", modelList);
                String lastModel = eventStore.getLastModule();
                if (levelList.contains("WARNING")) {
                    map.put("level", "WARNING");
                }
                map.put("module", lastModel);
                map.put("deviceUid", EventConfigUtils.loadDeviceUid(appContext));
                map.put("data", payloadMap);

                eventStore.clearModels();
            } else {
                // Other actions get an empty module; the deviceUid is taken from a deviceID entry
                // in data, else left empty.
                map.put("module", "");
                if (data != null) {
                    map.put("data", data);
                    if (data.containsKey("deviceID")) {
                        map.put("deviceUid", data.get("deviceID") + "");
                    } else {
                        map.put("deviceUid", "");
                    }
                } else {
                    map.put("deviceUid", "");
                }

            }
            String content = gson.toJson(map);
            eventRecord.setContent(content);
            eventRecord.setReportType(NOW_EVENT_TYPE);
            eventRecord.setReportDate("" + System.currentTimeMillis());
            // A now event is stored only if sending fails or the credentials expired; the reply
            // handlers store it.
            sendEvent(eventRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends all contents in one request. On success each record is deleted by its report date; on
     * error the records stay stored for the retry loop; on expiry the device is registered again,
     * which resends stored events.
     */
    private static void uploadEvents(final List<EventRecord> localEventData) {
        uploadingEvents = true;
        final List<String> contentList = toContentList(localEventData);
        if (statisticsApi != null) {
            statisticsApi.reportEvents(contentList, new OnUpEventsListener() {
                @Override
                public void onError(String errorMsg) {
                    StatisticLog.debug("STATISTICS_TAG", TAG + "errorMsg=" + errorMsg);
                    uploadingEvents = false;
                }

                @Override
                public void onExpire(List<String> contentList) {
                    registerDevice(contentList);
                    uploadingEvents = false;
                }

                @Override
                public void onSuccess(UploadResult dataBean) {
                    StatisticLog.debug("STATISTICS_TAG", TAG + "success");
                    for (EventRecord eventRecord : localEventData) {
                        StatisticLog.debug("KKLLKKL", "localEventData.getReport_date()2=" + eventRecord.getReportDate() + "content2=" + eventRecord.getContent());
                        eventStore.deleteEvent(eventRecord.getReportDate());
                    }
                    uploadingEvents = false;
                }
            });
        }
    }

    /**
     * Keeps the store's order, so the request lists contents in the same order as the records.
     */
    private static List<String> toContentList(List<EventRecord> eventList) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < eventList.size(); i++) {
            EventRecord eventRecord = eventList.get(i);
            list.add(eventRecord.getContent());
        }
        return list;
    }

    /**
     * Sends one event's content. The reply handlers keep the store in line: an error or expiry
     * saves the record so later passes resend it, and a success deletes it by report date.
     */
    private static void sendEvent(final EventRecord localEventData) {

        if (statisticsApi != null) {

            statisticsApi.reportEvent(localEventData.getContent(), new OnUpEventListener() {
                @Override
                public void onError(String errorMsg) {
                    // Saved so the next retry pass or registerDevice success sends it again.
                    eventStore.saveEvent(localEventData);
                    StatisticLog.debug("STATISTICS_TAG", TAG + "error");
                }

                @Override
                public void onExpire(String content) {
                    // Stored, so registerDevice or the next refresh sends it again.
                    eventStore.saveEvent(localEventData);
                    registerDevice(content);
                }

                @Override
                public void onSuccess(UploadResult dataBean) {
                    eventStore.deleteEvent(localEventData.getReportDate());
                    StatisticLog.debug("STATISTICS_TAG", TAG + "success");
                }
            });
        }
    }

    /**
     * Handles the server reply to an upload request: builds an S3 client from the temporary
     * session credentials in the reply and uploads the zip to the given bucket and key. The first
     * attempt attaches email metadata when EMAIL_MSG is present; a retry count of 1 marks the
     * second attempt, which always uploads plainly. Success and final failure come from the
     * transfer listener it attaches.
     */
    static class LogUploadListener implements OnGetUpLoadMessageListener {
        final LogUploadRequest request;
        final OnUpLoadLogListener listener;
        final int retryCount;

        LogUploadListener(LogUploadRequest request, OnUpLoadLogListener listener, int retryCount) {
            this.request = request;
            this.listener = listener;
            this.retryCount = retryCount;
        }

        @Override
        public void onFaile(Exception errorMsg) {
            if (listener != null) {
                listener.onFaile(errorMsg);
            }
        }

        @Override
        public void onSuccess(final UploadTask dataBean) {
            try {
                BasicSessionCredentials credentialsProvider = new BasicSessionCredentials(dataBean.getResult().getUploadInfo().getAccessKey(), dataBean.getResult().getUploadInfo().getSecretKey(), dataBean.getResult().getUploadInfo().getSessionToken());
                AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);
                TransferUtility transferUtility = new TransferUtility(s3Client, appContext);
                final File file = new File(request.getUploadFilePath());
                StatisticLog.info("STATISTICS_TAG", TAG + "----file.exists()----" + file.exists());
                StatisticLog.info("STATISTICS_TAG", TAG + "----getUpload_file_path----" + request.getUploadFilePath());
                // A missing zip ends the attempt with a failure callback and a "0" result event,
                // and nothing is stored for retry.
                if (!(file.exists() && file.isFile())) {
                    if (listener != null) {
                        listener.onFaile(new Exception("log文件找不到"));
                    }
                    reportUploadResult("0", dataBean.getResult().getUploadInfo().getFileKey());
                    return;
                }
                StatisticLog.info("STATISTICS_TAG", TAG + "----getUpload_file_path----" + request.getUploadFilePath());
                Type type = new TypeToken<Map<String, String>>() {
                }.getType();
                // Parses the message built in uploadLog back into its map, to read EMAIL_MSG and
                // confirmationID.
                final Map<String, String> metadataMap = gson.fromJson(request.getMessage(), type);
                TransferObserver transferObserver;
                // Example: a first attempt with EMAIL_MSG uploads with metadata; if it fails, the
                // retry with count 1 uploads the same file without it.
                if (metadataMap.get("EMAIL_MSG") == null || retryCount == 1) {
                    transferObserver = transferUtility.upload(dataBean.getResult().getUploadInfo().getBucketName(), dataBean.getResult().getUploadInfo().getFileKey(), file);
                } else {
                    try {
                        ObjectMetadata objectMetadata = buildMetadata(dataBean, metadataMap.get("confirmationID"), metadataMap.get("EMAIL_MSG"));
                        transferObserver = transferUtility.upload(dataBean.getResult().getUploadInfo().getBucketName(), dataBean.getResult().getUploadInfo().getFileKey(), file, objectMetadata);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onFaile(new Exception("邮件内容格式有问题"));
                        }
                        transferObserver = transferUtility.upload(dataBean.getResult().getUploadInfo().getBucketName(), dataBean.getResult().getUploadInfo().getFileKey(), file);
                    }
                }
                StatisticLog.info("STATISTICS_TAG", TAG + "----file----" + request.getUploadFilePath());

                transferObserver.setTransferListener(new LogUploadTransferListener(this, dataBean, file, metadataMap));
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFaile(e);
                }
            }
        }
    }

    /**
     * Follows one S3 transfer. On COMPLETED it reports "1", deletes the zip, removes the stored
     * request and hands confirmationID and downloadUrl to the listener. On FAILED it reports "0",
     * stores the request for the retry loop and retries once unless this was already the retry, so
     * the listener can hear two failures. Transfer errors only report.
     */
    static class LogUploadTransferListener implements TransferListener {
        final LogUploadListener outer;
        final UploadTask uploadTask;
        final File file;
        final Map metadataMap;

        LogUploadTransferListener(LogUploadListener outer, UploadTask uploadTask, File file, Map metadataMap) {
            this.outer = outer;
            this.uploadTask = uploadTask;
            this.file = file;
            this.metadataMap = metadataMap;
        }

        @Override
        public void onError(int id, Exception ex) {
            ex.printStackTrace();
            if (outer.listener != null) {
                outer.listener.onFaile(ex);
            }
            reportUploadResult("0", uploadTask.getResult().getUploadInfo().getFileKey());
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            StatisticLog.info("STATISTICS_TAG", TAG + "--onStateChanged---state--" + state);
            if (TransferState.COMPLETED == state) {
                reportUploadResult("1", uploadTask.getResult().getUploadInfo().getFileKey());
                file.delete();
                eventStore.deleteUploadRequest(outer.request.getUploadFilePath());
                Map<String, String> data = new HashMap<>();
                data.put("confirmationID", "" + metadataMap.get("confirmationID"));
                data.put("downloadUrl", uploadTask.getResult().getUploadInfo().getDownloadUrl());
                if (outer.listener != null) {
                    outer.listener.onSuccess(data);
                }
            } else if (TransferState.FAILED == state) {
                if (outer.listener != null) {
                    outer.listener.onFaile(new Exception("log文件上传失败failed"));
                }
                reportUploadResult("0", uploadTask.getResult().getUploadInfo().getFileKey());
                eventStore.saveUploadRequest(outer.request);
                if (outer.retryCount != 1) {
                    uploadFile(outer.request, outer.listener, 1);
                }
            }

        }
    }

    /**
     * Asks the server for an upload target and credentials for this request's message;
     * LogUploadListener carries the request, listener and retry count into the reply. Nothing is
     * sent while statisticsApi is null.
     */
    private static void uploadFile(final LogUploadRequest request, final OnUpLoadLogListener listener, final int retryCount) {
        String uuid = EventConfigUtils.getConfigString(appContext, "UUID_KEY", "");
        if (statisticsApi != null) {
            if (appName == null) {
                appName = "unknow";
            }
            statisticsApi.uploadLog(appName, request.getMessage(), uuid, new LogUploadListener(request, listener, retryCount));
        }
    }
}
