/*
 * Collects app statistics through one shared instance and uploads them to a server and to S3. init
 * sets up the store, the upload model and Gson, starts a heartbeat retry task, registers the
 * device and then tracks activity starts and stops; the other methods depend on the fields it
 * sets. logEvent sends an event at once and keeps it only after a failed send, while trackEvent
 * stores delayed events and uploads them in batches of batchSize; retryFailedReports, run by the
 * heartbeat, resends what is left. handleDeviceMessage and handleDirectLinkMessage store the steps
 * of a BLE or direct-link flow, and an ERROR step or a logged success or fail action sends those
 * steps as one event. uploadLog copies, encrypts and zips a log directory, then asks for S3
 * credentials and uploads the zip, with one retry and a 150 s timeout.
 */
package app.statistics;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import app.statistics.model.CommandEvent;
import app.statistics.model.CommandMessage;
import app.statistics.model.UploadResult;
import app.statistics.model.DeviceInfo;
import app.statistics.model.DeviceResponse;
import app.statistics.model.DirectLinkMessage;
import app.statistics.model.EmailContent;
import app.statistics.model.EventRecord;
import app.statistics.model.LoginInfo;
import app.statistics.model.S3Config;
import app.statistics.model.UploadPayload;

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
import com.zentalia.statisticslibrary.model.OnGetUpLoadMessageListener;
import com.zentalia.statisticslibrary.model.OnUpDeviceListener;
import com.zentalia.statisticslibrary.model.OnUpEventListener;
import com.zentalia.statisticslibrary.model.OnUpEventsListener;
import com.zentalia.statisticslibrary.model.OnUpLoadLogListener;
import com.zentalia.statisticslibrary.model.StatisticUploadModel;
import com.zentalia.statisticslibrary.utils.DirectLinkLifecycleObserver;
import com.zentalia.statisticslibrary.utils.Constants;
import com.zentalia.statisticslibrary.utils.DebugLog;
import com.zentalia.statisticslibrary.utils.BleLifecycleObserver;
import com.zentalia.statisticslibrary.utils.DirectoryCipher;
import com.zentalia.statisticslibrary.utils.ObserverHub;
import com.zentalia.statisticslibrary.utils.PairingProgressObserver;
import com.zentalia.statisticslibrary.utils.StatEvents;
import com.zentalia.statisticslibrary.utils.StatisticsDatabase;
import com.zentalia.statisticslibrary.utils.StatisticsDbHelper;
import com.zentalia.statisticslibrary.utils.StatisticsLog;
import com.zentalia.statisticslibrary.utils.StatisticsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticConfigure {

    /**
     * Created when the class loads, so the no-argument Handler in the constructor binds to the
     * looper of the thread that first touches this class.
     */
    private static StatisticConfigure instance = new StatisticConfigure();
    /**
     * Sent in DeviceInfo; init sets it to 1.
     */
    private int sdkType;
    private PackageInfo packageInfo;
    private String appVersion;
    private String appName;
    /**
     * True while a batch upload is in flight; trackEvent starts no new batch meanwhile, and every
     * batch callback resets it.
     */
    private boolean reporting;
    /**
     * Kind of the latest event: logEvent sets it false and trackEvent true, and refreshConfig uses
     * it to choose between resending delay or now records.
     */
    private boolean isDelayed;
    /**
     * Written as a string into every event map; init sets it to 2, so events carry "2".
     */
    private int formatVersion;
    /**
     * Does the network calls for device info, events and log uploads; null until init.
     */
    private StatisticUploadModel eventModel;
    Application application;
    /**
     * Holds pending event records and the messages of the current BLE and direct-link flow; null
     * until init.
     */
    private StatisticsDatabase eventStore;
    /**
     * Local switch passed to init; when false most public methods return at once, and uploadLog
     * refuses app_crash logs.
     */
    boolean enabled;
    Gson gson;
    private final String tag = "StatisticConfigure";
    private int activityCount;
    /**
     * Number of stored delay records that starts a batch upload, so the 50th stored trackEvent
     * record sends all 50.
     */
    public final int batchSize = 50;
    /**
     * 15 × 60 × 1000 = 900,000 ms, the period of the heartbeat retry task.
     */
    public final long heartbeatInterval = 15 * 60 * 1000;
    /**
     * Upload timeout of 150 s, checked once a second by UploadTimeoutTask.
     */
    public final long delayInterval = 150 * 1000;
    /**
     * Server switch, refreshed from awsMessage.remoteEnabled where 1 means on; when false,
     * logEvent and trackEvent drop every event.
     */
    private boolean remoteEnabled = true;
    /**
     * Report type given to events from logEvent, which are sent straight away.
     */
    private String nowLevel = "now";
    /**
     * Report type given to events from trackEvent, which are sent in batches.
     */
    private String delayLevel = "delay";
    public String sdkVersion = "1.1";
    /**
     * Set by init and sent in DeviceInfo.
     */
    public String appKey = "";
    /**
     * Timeout timer of the current log upload; one field for all uploads, so starting a new one
     * replaces it.
     */
    Timer uploadTimer;
    /**
     * Set by UploadTimeoutTask once the limit passes; keeps a late completed transfer from calling
     * onSuccess.
     */
    boolean uploadTimedOut;
    /**
     * Minimum gap between two uploadLog calls, 5,000 ms.
     */
    public long minUploadInterval = 5*1000;
    /**
     * Static, so the throttle covers all callers; 0 means no log upload has been attempted yet.
     */
    private static long lastUploadTime;
    private static long currentUploadTime;
    /**
     * Private so only the static instance exists. The task retries failed reports and then reposts
     * itself every heartbeatInterval, so the single post from init keeps it running.
     */
    private StatisticConfigure() {
        handler = new Handler();
        reportTask = new Runnable() {
            @Override
            public void run() {
                // Catching here keeps an exception from skipping the repost below, which would
                // stop the heartbeat for good.
                try {
                    StatisticConfigure.this.retryFailedReports();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.postDelayed(this, heartbeatInterval);
            }
        };
    }
    private Handler handler;
    private Runnable reportTask;


    /**
     * Called when a direct-link flow starts, after the old observers have been removed.
     */
    private void registerDirectLinkListener() {
        ObserverHub.getInstance().registerObserver("DIRECTLINK_FORE_OR_BACK", new DirectLinkLifecycleObserver());
    }

    /**
     * Drops the stored BLE and direct-link messages so a new flow starts with an empty step list.
     */
    private void flushEvents() {
        if (eventStore != null) {
            eventStore.clearModels();
            eventStore.clearDirectModels();
        }

    }

    /**
     * Run once from init to close out flow messages still stored at startup. handleDeviceMessage
     * stores the ERROR appKill message and, since appKill matches none of its special commands,
     * logs BLEConnectFail, which sends every stored BLE message and clears them; the direct-link
     * list goes the same way through DirectLinkFail.
     */
    private void reportAppKill() {
        if (!enabled) return;
        List<CommandMessage> models = eventStore.getModels();
        if (models != null && models.size() > 0) {
            CommandMessage commandMessage = new CommandMessage();
            commandMessage.setLevel("ERROR");
            commandMessage.setCommand("appKill");
            commandMessage.setTimestamp(StatisticsUtils.getUtcTimestamp());
            handleDeviceMessage(commandMessage);
        }

        List<DirectLinkMessage> directModels = eventStore.getDirectModels();
        if (directModels != null && directModels.size() > 0) {
            DirectLinkMessage directLinkMessage = new DirectLinkMessage();
            directLinkMessage.setLevel("ERROR");
            directLinkMessage.setCommand("appKill");
            directLinkMessage.setTimestamp(StatisticsUtils.getUtcTimestamp());
            handleDirectLinkMessage(directLinkMessage);
        }
    }

    public static StatisticConfigure getInstance() {
        return instance;
    }

    /**
     * Logged when the count of started activities goes from 0 to 1.
     */
    private void reportForeground() {
        logEvent("INFO", StatEvents.foregroundAppEvent, null);
    }

    /**
     * Called from init on every launch that finds a UUID already saved; the hub gets
     * DIRECTLINK_FORE before the open event is logged.
     */
    private void reportDirectLinkForeground() {
        CommandEvent commandEvent = new CommandEvent();
        commandEvent.setEventType("DIRECTLINK_FORE");
        ObserverHub.getInstance().notifyEvent(commandEvent);
        logEvent("INFO", StatEvents.openAppEvent, null);
    }

    /**
     * Called when the last started activity stops; the hub gets DIRECTLINK_BACK before the
     * background event is logged.
     */
    private void reportDirectLinkBackground() {
        CommandEvent commandEvent = new CommandEvent();
        commandEvent.setEventType("DIRECTLINK_BACK");
        ObserverHub.getInstance().notifyEvent(commandEvent);
        logEvent("INFO", StatEvents.backgroundAppEvent, null);
    }

    /**
     * Counts started activities to detect app-level transitions. Example: A starts (0 to 1,
     * foreground event), B starts (2), A stops (1), B stops (0, background event).
     */
    private void registerActivityCallbacks() {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    if (activityCount == 0) {
                        reportForeground();
                    }
                    activityCount++;
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Reaching 0 here means no activity of the app is started any more.
                    activityCount--;
                    if (activityCount == 0 && instance != null) {
                        instance.reportDirectLinkBackground();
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
     * Registered on startSearch, after the old observers are removed, so the new BLE flow has a
     * fresh observer.
     */
    private void registerBleListener() {
        ObserverHub.getInstance().registerObserver("BLECONNECT", new BleLifecycleObserver());
    }

    /**
     * Removes the hub's observers; used when a flow starts or is cancelled, and when a direct-link
     * result is logged.
     */
    public void clearListeners() {
        ObserverHub.getInstance().removeAllObservers();
    }

    /**
     * Added on the connectAP step, next to the observer registered at startConnectDirect.
     */
    public void registerDirectLink() {
        ObserverHub.getInstance().registerObserver("DIRECTLINK", new PairingProgressObserver());
    }

    /**
     * Builds one event map, serializes it with Gson and sends it at once as a now record. The
     * event is dropped when disabled, when the server switch is off, when no level list is saved
     * or when level is not in that list. The four flow result actions carry the stored flow
     * messages as data and clear them; any other action carries the caller's data.
     */
    public void logEvent(String level, String action, Map<String, Object> data) {
        if (!enabled) return;
        try {
            if (!remoteEnabled) return;
            // The level list saved from the server's appLevel; a null list drops every event.
            List<String> needLevels = StatisticsUtils.getNeedLevels(application);
            if (needLevels == null) return;
            if (!needLevels.contains(level)) return;
            EventRecord eventRecord = new EventRecord();
            // Marks the latest event as a now event for the resend choice in refreshConfig.
            isDelayed = false;
            Map<String, Object> map = new HashMap<>();
            map.put("formatVersion", formatVersion + "");
            map.put("uuid", StatisticsUtils.getConfigValue(application, "UUID_KEY", ""));
            map.put("origin", "android");
            map.put("currentTime", StatisticsUtils.getUtcTimestamp());
            map.put("action", action);
            map.put("level", level);
            // Every stored BLE message becomes the payload, tagged with the saved BLE version and
            // the latest module.
            if (action.equals("BLEConnectSuccess") || action.equals("BLEConnectFail")) {
                List<CommandMessage> modelMessages = eventStore.getModels();
                List<String> modelLevels = eventStore.getModelLevels();
                String module = eventStore.getLatestModule();
                Map<String, Object> params = new HashMap<>();
                params.put("payload", modelMessages);
                params.put("destVersion", StatisticsUtils.getBleVersion(application));
                // Any stored WARNING message sets the event level to WARNING, even for an ERROR
                // call; the level filter above was checked against the level passed in.
                if (modelLevels.contains("WARNING")) {
                    map.put("level", "WARNING");
                }
                map.put("module", module);
                map.put("deviceUid", StatisticsUtils.getDeviceUid(application));

                map.put("data", params);
                // Cleared here so the next BLE event only carries messages stored after this one.
                eventStore.clearModels();
            } else if (action.equals("DirectLinkSuccess") || action.equals("DirectLinkFail")) {
                // A direct-link result ends the flow, so its hub observers are removed first.
                clearListeners();
                List<DirectLinkMessage> modelDirectLinks = eventStore.getDirectModels();
                Map<String, Object> params = new HashMap<>();
                params.put("payload", modelDirectLinks);
                params.put("destVersion", StatisticsUtils.getDirectLinkVersion(application));
                map.put("module", eventStore.getLatestModule());
                map.put("deviceUid", StatisticsUtils.getDeviceUid(application));

                map.put("data", params);
                // The flow's direct-link steps are cleared once they are in the event.
                eventStore.clearDirectModels();
            } else {
                map.put("module", "");
                // deviceUid comes from a deviceID entry in data, as reportLogin supplies one; the
                // string concatenation turns a null value into "null".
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
            // reportDate is the current time in ms as a string and is the key later used to delete
            // the record.
            eventRecord.setReportContent(gson.toJson(map));
            eventRecord.setReportType("now");
            eventRecord.setReportDate("" + System.currentTimeMillis());
            // The record is not stored before upload; uploadEvent stores it only on error or expiry,
            // so a record is kept for retry only after a failed attempt.
            uploadEvent(eventRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the device with the server only when the saved config has expired, then applies
     * the reply: the remote switch, the saved aws message and the list of levels to report.
     */
    public void initAppByDevices() {
        try {
            String uuid = StatisticsUtils.getConfigValue(application, "UUID_KEY", "");
            DebugLog.logDebug("STATISTICS_TAG", tag + "uuiduuid=" + uuid);
            if (!StatisticsUtils.isExpired(application)) {
                DebugLog.logDebug("STATISTICS_TAG", tag + "initAppByDevices" + "  还没过期不用执行");
                return;
            }
            // DeviceInfo carries the platform, app version and name, OS release, model, UUID,
            // sdkType, sdkVersion and appKey.
            DeviceInfo deviceInfo = new DeviceInfo("android", appVersion, appName, Build.VERSION.RELEASE, Build.MODEL, uuid, sdkType, sdkVersion, appKey);
            String json = gson.toJson(deviceInfo);
            DebugLog.logDebug("STATISTICS_TAG", tag + "jsonjson=" + json);
            eventModel.uploadDeviceInfo(appName, json, uuid, new OnUpDeviceListener() {
                @Override
                public void onSuccess(DeviceResponse deviceResponse) {
                    try {
                        // Only a reply whose message contains "success" is applied; any other
                        // reply, like onError, leaves the earlier settings in place.
                        if (deviceResponse != null && deviceResponse.getMessage() != null && deviceResponse.getMessage().contains("success")) {
                            DeviceResponse.ResponseData.AwsMessage awsMessage = deviceResponse.getData().getAwsMessage();
                            if (awsMessage != null) {
                                remoteEnabled = awsMessage.getRemoteEnabled() == 1;
                                StatisticsUtils.saveAwsMessage(application, deviceResponse.getData().getAwsMessage());
                                if (awsMessage.getAppLevel() != null) {
                                    // appLevel is a JSON array string; for example
                                    // ["INFO","ERROR"] gives a two-item list that logEvent and
                                    // trackEvent test each level against.
                                    List<String> level = gson.fromJson(awsMessage.getAppLevel(), new TypeToken<List<String>>() {
                                    }.getType());
                                    DebugLog.logDebug("STATISTICS_TAG", tag + "dataBean.getAppLevel()=" + awsMessage.getAppLevel());
                                    StatisticsUtils.saveNeedLevels(application, level);
                                } else {
                                    // Without appLevel the level list saved earlier stays in use.
                                    DebugLog.logDebug("STATISTICS_TAG", tag + "云端没有返回applevel");

                                }
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logInfo("STATISTICS_TAG", tag + "e=" + e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errorMsg) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Sets the store, the upload model and Gson that the other methods use. The heartbeat is
     * posted first and starts after 10 s, by which time application is set a few lines below.
     */
    public void init(Application application, String appKey, boolean enabled) {
        this.enabled = enabled;
        this.appKey = appKey;
        eventStore = new StatisticsDatabase(StatisticsDbHelper.getDatabase(application));
        handler.postDelayed(reportTask, 10000L);
        this.application = application;
        eventModel = new StatisticUploadModel(application);
        gson = new Gson();
        PackageManager packageManager = application.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sdkType = 1;
        formatVersion = 2;
        // versionCode is sent as a string, so version code 42 becomes "42".
        appVersion = "" + packageInfo.versionCode;
        // The label resource, or the literal label when the app declares one.
        CharSequence label = packageInfo.applicationInfo.loadLabel(packageManager);
        // packageInfo is only needed while reading the version and label, so the reference is
        // dropped.
        packageInfo = null;
        appName = label.toString();
        // The first launch only creates the UUID; later launches report the app being opened
        if (StatisticsUtils.getConfigValue(application, "UUID_KEY", "").equals("")) {
            StatisticsUtils.putConfigValue(application, "UUID_KEY", StatisticsUtils.generateRandomHex(16));
        } else {
            reportDirectLinkForeground();
        }
        // Then, in order: device registration when the config has expired, closing out flow
        // messages left from an earlier run, and activity tracking.
        initAppByDevices();
        reportAppKill();
        registerActivityCallbacks();
    }

    /**
     * Registers the device again without the expiry check, as uploads do on expired credentials;
     * the argument is ignored. After a successful reply it resends pending records.
     */
    public void refreshConfig(Object unused) {
        try {
            String uuid = StatisticsUtils.getConfigValue(application, "UUID_KEY", "");
            DeviceInfo deviceInfo = new DeviceInfo("android", appVersion, appName, Build.VERSION.RELEASE, Build.MODEL, uuid, sdkType, sdkVersion, appKey);
            String json = gson.toJson(deviceInfo);
            eventModel.uploadDeviceInfo(appName, json, uuid, new OnUpDeviceListener() {
                @Override
                public void onSuccess(DeviceResponse deviceResponse) {
                    try {
                        if (deviceResponse != null && deviceResponse.getMessage() != null && deviceResponse.getMessage().contains("success")) {
                            DeviceResponse.ResponseData.AwsMessage awsMessage = deviceResponse.getData().getAwsMessage();
                            if (awsMessage != null) {
                                remoteEnabled = awsMessage.getRemoteEnabled() == 1;
                                StatisticsUtils.saveAwsMessage(application, deviceResponse.getData().getAwsMessage());
                                // If the latest event came from trackEvent, every stored delay
                                // record is sent as one batch whatever its size.
                                if (isDelayed) {
                                    List<EventRecord> delayRecords = eventStore.getStatisticsByType(delayLevel);
                                    uploadEvents(delayRecords, false);
                                } else {
                                    List<EventRecord> nowEventRecords = eventStore.getStatisticsByType(nowLevel);
                                    // Several now records go as a batch and exactly one goes
                                    // through uploadEvent; with none nothing is sent.
                                    if (nowEventRecords.size() > 1) {
                                        uploadEvents(nowEventRecords, false);
                                    } else if (nowEventRecords.size() == 1) {
                                        uploadEvent(nowEventRecords.get(0));
                                    }
                                }

                            }


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(String errorMsg) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores a delay event and only uploads once batchSize of them are waiting. Unlike logEvent
     * the map has no level, module or deviceUid, and extra only holds strings.
     */
    public void trackEvent(String level, String action, Map<String, String> extra) {
        if (!enabled) return;
        try {
            String uuid = StatisticsUtils.getConfigValue(application, "UUID_KEY", "");
            if (!remoteEnabled) return;
            List<String> needLevels = StatisticsUtils.getNeedLevels(application);
            if (needLevels == null) return;
            if (!needLevels.contains(level)) return;
            isDelayed = true;
            EventRecord eventRecord = new EventRecord();
            Map<String, Object> map = new HashMap<>();
            map.put("formatVersion", formatVersion + "");
            map.put("uuid", uuid);
            map.put("origin", "android");
            map.put("currentTime", StatisticsUtils.getUtcTimestamp());
            map.put("action", action);

            if (extra != null) {
                map.put("data", extra);
            }

            eventRecord.setReportContent(gson.toJson(map));
            eventRecord.setReportType("delay");
            eventRecord.setReportDate("" + System.currentTimeMillis());
            // Stored before any upload, so the record survives a failed or skipped batch and the
            // heartbeat can pick it up.
            eventStore.insertStatistic(eventRecord);
            // While a batch is in flight no new one starts; the stored record waits for the next
            // trigger.
            if (reporting) return;
            List<EventRecord> delayRecords = eventStore.getStatisticsByType("delay");
            // Example: with 49 stored, the 50th call sends all 50; with 120 stored, all 120 go in
            // one request.
            if (delayRecords.size() >= batchSize) {
                uploadEvents(delayRecords, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Run by the heartbeat, first 10 s after init and then every 15 min. Every stored now record
     * is resent, but delay records only once at least batchSize are stored, so a smaller delay
     * backlog waits.
     */
    public void retryFailedReports() {
        if (!enabled) return;
        DebugLog.logDebug("STATISTICS_TAG", tag + "getFaliReport");
        List<EventRecord> nowEventRecords = eventStore.getStatisticsByType("now");
        List<EventRecord> delayRecords = eventStore.getStatisticsByType("delay");
        if (nowEventRecords.size() > 0) {
            uploadEvents(nowEventRecords, true);
        }
        if (delayRecords.size() >= batchSize) {
            uploadEvents(delayRecords, true);
        }
    }

    /**
     * Sends all the records' contents in one request and keeps reporting true until a callback
     * arrives; isRetry is true only when called from retryFailedReports.
     */
    public void uploadEvents(final List<EventRecord> events, final boolean isRetry) {
        reporting = true;
        List<String> contents = collectContents(events);
        if (eventModel != null) {
            eventModel.uploadEvents(contents, new OnUpEventsListener() {
                @Override
                public void onSuccess(UploadResult uploadResult) {
                    DebugLog.logDebug("STATISTICS_TAG", tag + " success");
                    // Each sent record is removed from the store by its reportDate.
                    for (EventRecord record : events) {
                        eventStore.deleteStatisticsByDate(record.getReportDate());
                    }
                    reporting = false;
                }

                @Override
                public void onError(String errorMsg) {
                    DebugLog.logDebug("STATISTICS_TAG", tag + "errorMsg=" + errorMsg);
                    reporting = false;
                    // A failed retry batch is deleted too, so those records are not sent again; a
                    // failed first batch stays stored for the heartbeat.
                    if (isRetry) {
                        for (EventRecord record : events) {
                            DebugLog.logDebug("KKLLKKL", "localEventData.getReport_date()2=" + record.getReportDate() + "content2=" + record.getReportContent());
                            eventStore.deleteStatisticsByDate(record.getReportDate());
                        }
                    }

                }

                @Override
                public void onExpire(List<String> contents) {
                    refreshConfig(contents);
                    reporting = false;
                }
            });
        }

    }

    /**
     * Sends one record. On error or expired credentials it is inserted into the store to be sent
     * again, and on success it is deleted by its reportDate.
     */
    private void uploadEvent(final EventRecord event) {
        if (eventModel != null) {
            eventModel.uploadEvent(event.getReportContent(), new OnUpEventListener() {
                @Override
                public void onSuccess(UploadResult uploadResult) {
                    // When the record was resent from the store, this removes its stored copy.
                    eventStore.deleteStatisticsByDate(event.getReportDate());
                    DebugLog.logDebug("STATISTICS_TAG", tag + " success");
                }

                @Override
                public void onError(String errorMsg) {
                    eventStore.insertStatistic(event);
                    DebugLog.logDebug("STATISTICS_TAG", tag + " error");
                }

                @Override
                public void onExpire(String content) {
                    // Stored, so the refresh resends it with the other pending records.
                    eventStore.insertStatistic(event);
                    refreshConfig(content);
                }
            });
        }

    }

    /**
     * Returns the JSON contents in the same order as the records.
     */
    private List<String> collectContents(List<EventRecord> events) {
        List<String> content = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            content.add(events.get(i).getReportContent());
        }
        return content;
    }

    /**
     * Builds S3 user metadata for an emailed log. The metadata key names come from the first three
     * emailHeaders of the config, for content, subject and recipients in that order; params is the
     * EMAIL_MSG value, parsed as EmailContent items.
     */
    private ObjectMetadata buildEmailMetadata(S3Config s3Config, String confirmationId, String params) {
        try {
            Map<String, String> userMetadata = new HashMap<>();
            ObjectMetadata metadata = new ObjectMetadata();
            String contentValue = s3Config.getData().getAwsMessage().getEmailHeaders().get(0);
            String subjectValue = s3Config.getData().getAwsMessage().getEmailHeaders().get(1);
            String recipientsValue = s3Config.getData().getAwsMessage().getEmailHeaders().get(2);
            // replace removes every "json=" in the string, not only a leading one.
            String emailContentValue = params.replace("json=", "");
            EmailContent emailContent = gson.fromJson(emailContentValue, EmailContent.class);
            for (int j = 0; j < emailContent.getItems().size(); j++) {
                EmailContent.EmailItem item = emailContent.getItems().get(j);
                if (item.getKey().equals("content")) {
                    // The body is ConfirmationID:<id>, a blank line, the item value, two blank
                    // lines, then DownloadUri: followed by the fixed text |downloadUrl|.
                    StringBuffer contentBuffer = new StringBuffer();
                    contentBuffer.append("ConfirmationID:" + confirmationId + "\n\n");
                    contentBuffer.append(item.getValue() + "\n\n");
                    contentBuffer.append("\nDownloadUri:");
                    contentBuffer.append("|downloadUrl|");
                    // Base64 without line breaks keeps each value to plain ASCII characters on one
                    // line.
                    String base64String = Base64.encodeToString(contentBuffer.toString().getBytes(), Base64.NO_WRAP);
                    userMetadata.put(contentValue, base64String);
                }

                if (item.getKey().equals("subject")) {
                    String base64String = Base64.encodeToString(item.getValue().getBytes(), Base64.NO_WRAP);
                    userMetadata.put(subjectValue, base64String);
                }

                // An empty recipients value adds no entry.
                if (item.getKey().equals("recipients") && !item.getValue().equals("")) {
                    String base64String = Base64.encodeToString(item.getValue().getBytes(), Base64.NO_WRAP);
                    userMetadata.put(recipientsValue, base64String);

                }
            }
            metadata.setUserMetadata(userMetadata);
            return metadata;
        } catch (JsonSyntaxException e) {
            StatisticsLog.logInfo("转换失败 e=" + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prepares a log directory and hands it to requestS3Config, reporting each step through
     * loadLogListener; a rejected step ends with onFaile. synchronized, together with the static
     * timestamps, keeps the 5 s throttle consistent across threads.
     */
    public synchronized  void uploadLog(final Map<String, String> params, final OnUpLoadLogListener loadLogListener) {
        currentUploadTime = System.currentTimeMillis();
        // Example: calls at t and t+3 s; the second is rejected, and since lastUploadTime does not
        // move on rejection, a call at t+6 s passes. A call that passes the throttle but fails a
        // later check still counts.
        if (lastUploadTime == 0) {
            lastUploadTime = currentUploadTime;
        } else {
            long tempTime = currentUploadTime - lastUploadTime;
            if (tempTime < minUploadInterval) {
                loadLogListener.onFaile(new Exception("两次间隔时间过短不执行了"));
                return;
            }
            lastUploadTime = currentUploadTime;
        }
        Log.d("STATISTICS_TAG", tag + "开始上传了");
        loadLogListener.onInfo("开始上传了");
        if (params == null) {
            loadLogListener.onFaile(new Exception("上传参数不能为空"));
            return;
        }
        loadLogListener.onInfo("上传参数params=" + params);
        if (params.get("logType") == null) {
            loadLogListener.onFaile(new Exception("日志类型不能为空"));
            return;
        }
        // With the local switch off only crash logs are refused; other log types still upload.
        if (!enabled && params.get("logType").equals("app_crash")) {
            loadLogListener.onFaile(new Exception("目前关闭了app_crash日志的上传"));
            return;
        }

        try {
            final UploadPayload uploadPayload = new UploadPayload();
            // Math.random() × 65,535 + 1, truncated, gives 1 to 65,535; it is sent as lowercase
            // hex without padding, so 255 becomes "ff".
            Integer requestNo = (int) (Math.random() * (0xffff - 1 + 1) + 1);
            String confirmString = Integer.toHexString(requestNo);
            // Written into the caller's map before serializing, so the request parameters and the
            // later upload result carry the same ID.
            params.put("confirmationID", confirmString);
            String paramsJson = gson.toJson(params);
            uploadPayload.setUploadParams(paramsJson);
            // FILE_PATH is checked after serialization, so the serialized parameters include it.
            if (params.get("FILE_PATH") == null || params.get("FILE_PATH").equals("")) {
                loadLogListener.onFaile(new Exception("上传文件路径不能为空！"));
                return;
            }
            if (!new File(params.get("FILE_PATH")).exists()) {
                loadLogListener.onFaile(new Exception("上传文件不存在！"));
                return;
            }

            // Each call gets its own directory named by the current time in ms under
            // appName/S3Logs/<uuid>/<logType>, so two uploads do not share files.
            String workDir = Constants.EXTERNAL_STORAGE_PATH + File.separator + appName + File.separator + "S3Logs" + File.separator + params.get("uuid") + File.separator + params.get("logType") + File.separator + System.currentTimeMillis();
            final String zipDir = workDir + File.separator + "zip" + File.separator + "log.zip";
            final String encryptDir = workDir + File.separator + "encrypt" + File.separator;
            String copyDir = encryptDir;
            if (params.get("logType").equals("app_crash")) {
                // Crash logs go into a Crash subfolder, but the zip below always covers the whole
                // encrypt directory.
                copyDir = encryptDir + "Crash" + File.separator;
            }

            // The copies, not the source files, are passed to the cipher.
            boolean fileComplete = StatisticsUtils.copyDirectory(params.get("FILE_PATH"), copyDir);
            if (fileComplete) {
                DirectoryCipher cipher = new DirectoryCipher();
                try {
                    cipher.encryptFilesIn(copyDir);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failing to encrypt is reported and ends the upload.
                    loadLogListener.onFaile(new Exception("文件加密失败"));
                    return;
                }

                // Zipping and the config request run on a new thread so the caller is not held
                // while the directory is compressed; requestS3Config starts with times 0, the
                // first attempt.
                Runnable myRunnable = new Runnable() {
                    public void run() {
                        try {
                            boolean zipComplete = StatisticsUtils.zipFiles(encryptDir, zipDir);
                            if (zipComplete) {
                                uploadPayload.setUploadFilePath(zipDir);
                                requestS3Config(uploadPayload, loadLogListener, 0);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            loadLogListener.onFaile(new Exception("文件压缩失败1"));
                        }
                    }
                };
                Thread thread = new Thread(myRunnable);
                thread.start();
            } else {
                loadLogListener.onFaile(new Exception("文件处理异常"));
            }
        } catch (Exception e) {
            // Exceptions caught here are only logged; the listener gets no onFaile for them.
            StatisticsLog.logInfo("文件处理异常 e=" + e);
            e.printStackTrace();
        }


    }

    /**
     * Asks the server for S3 upload settings for this payload; times is 0 on the first attempt and
     * 1 on the single retry after a failed transfer.
     */
    public synchronized void requestS3Config(final UploadPayload uploadPayload, final OnUpLoadLogListener loadLogListener, final int times) {
        final String uuid = StatisticsUtils.getConfigValue(application, "UUID_KEY", "");
        if (eventModel != null) {
            if (appName==null){
                // A null appName is sent as "unknow".
                appName ="unknow";
            }
            eventModel.uploadLog(appName, uploadPayload.getUploadParams(), uuid, new UploadCallback(this, loadLogListener, uploadPayload, times));
        }
    }

    /**
     * Logs the outcome of a log upload as an INFO uploadLogEvent: result "1" for a completed
     * transfer, "0" otherwise. logSize is sent in whole KiB, so 5,000 bytes gives 4; with no
     * deviceID key, logEvent writes an empty deviceUid.
     */
    final void reportUploadResult(String result, String objectKey, String confirmID, long duration, long logSize) {
        if (objectKey == null) {
            return;
        }
        String uuid = StatisticsUtils.getConfigValue(application, "UUID_KEY", "");
        Map<String, Object> params = new HashMap<>();
        params.put("confirmID", confirmID);
        params.put("duration", duration);
        params.put("logSize", logSize / 1024);
        params.put("uuid", uuid);
        params.put("fileKey", objectKey);
        params.put("result", result);
        logEvent("INFO", StatEvents.uploadLogEvent, params);

    }

    /**
     * Saves the given value as the device UID that BLE and direct-link events carry as deviceUid.
     */
    public void saveUuid(String uuid) {
        if (!enabled) return;
        StatisticsUtils.saveDeviceUid(application, uuid);
    }

    /**
     * Every message is stored first, so an ERROR step is part of the payload it triggers.
     */
    public void handleDeviceMessage(CommandMessage message) {
        if (!enabled) return;
        eventStore.insertModel(message);

        // flushEvents also drops the startSearch message just stored, so the new flow's payload
        // starts with the next message.
        if (message.getCommand().equals("startSearch")) {
            flushEvents();
            clearListeners();
            registerBleListener();
        } else if (message.getCommand().equals("cancelBLEConnect")) {
            clearListeners();
        } else if (message.getCommand().equals("version")) {
            // The data is turned into a string and parsed; a missing or null version field saves
            // an empty string, and data that is not a JSON object saves nothing.
            try {
                JSONObject jsonObject = new JSONObject(message.getData() + "");
                String bleVersion = "";
                if (!jsonObject.isNull("version")) {
                    bleVersion = jsonObject.getString("version");
                }
                StatisticsUtils.saveBleVersion(application, bleVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (message.getLevel().equals("ERROR")) {
            logEvent("ERROR", "BLEConnectFail", null);
        }
    }


    /**
     * Same steps as handleDeviceMessage for the direct-link flow, with one more command: connectAP
     * adds the pairing progress observer.
     */
    public void handleDirectLinkMessage(DirectLinkMessage message) {
        if (!enabled) return;
        eventStore.insertDirectModel(message);

        // Observers are removed before the messages here, and the startConnectDirect message just
        // stored is cleared with the rest.
        if (message.getCommand().equals("startConnectDirect")) {
            clearListeners();
            flushEvents();
            registerDirectLinkListener();
        } else if (message.getCommand().equals("connectAP")) {
            registerDirectLink();
        } else if (message.getCommand().equals("cancelConnectDirect")) {
            clearListeners();
        } else if (message.getCommand().equals("version")) {
            try {
                JSONObject jsonObject = new JSONObject(message.getData() + "");
                String directlinkVersion = "";
                if (!jsonObject.isNull("version")) {
                    directlinkVersion = jsonObject.getString("version");
                }
                StatisticsUtils.saveDirectLinkVersion(application, directlinkVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (message.getLevel().equals("ERROR")) {
            logEvent("ERROR", "DirectLinkFail", null);
        }
    }

    /**
     * Passes the event to ObserverHub, the hub the flow observers are registered with.
     */
    public void dispatchCommand(CommandEvent commandEvent) {
        ObserverHub.getInstance().notifyEvent(commandEvent);
    }

    /**
     * Sends login details as an INFO music-service event; the deviceID entry becomes the event's
     * deviceUid.
     */
    public void reportLogin(LoginInfo loginInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("isLogin", loginInfo.getLogin());
        params.put("deviceID", loginInfo.getDeviceId());
        params.put("userID", loginInfo.getUserId());
        params.put("version", loginInfo.getVersion());
        params.put("source", loginInfo.getSource());
        logEvent("INFO", StatEvents.musicServiceEvent, params);
    }

    /**
     * Closes the event store; nothing here reopens it.
     */
    public void flush() {
        if (eventStore != null) {
            eventStore.close();
        }
    }

    /**
     * Routes StatisticsLog output to the given callback.
     */
    public void setLogCallback(StatisticsLog.StatisticsLogCallBack log) {
        StatisticsLog.setCallBack(log);
    }

    /**
     * Receives the S3 config reply for one log upload attempt and starts the transfer. It keeps
     * the payload and times so that a failed transfer can request a new config and retry once.
     */
    static class UploadCallback implements OnGetUpLoadMessageListener {
        final StatisticConfigure reporter;
        final OnUpLoadLogListener listener;
        final UploadPayload payload;
        final int times;

        UploadCallback(StatisticConfigure reporter, OnUpLoadLogListener listener, UploadPayload payload, int times) {
            this.reporter = reporter;
            this.listener = listener;
            this.payload = payload;
            this.times = times;
        }

        @Override
        public void onSuccess(final S3Config s3Config) {
            if (s3Config != null && s3Config.getData() != null) {
                // The same startTime goes to the timeout task and the transfer listener, so
                // reported durations count from the config reply.
                final long startTime = System.currentTimeMillis();
                // The timer lives on the shared reporter, so a second upload or a retry started
                // meanwhile cancels and replaces the earlier timer.
                if (this.reporter.uploadTimer != null) {
                    this.reporter.uploadTimer.cancel();
                }
                this.reporter.uploadTimer = new Timer();
                this.reporter.uploadTimedOut = false;
                this.reporter.uploadTimer.schedule(new UploadTimeoutTask(this, startTime), 1000L, 1000L);

                try {
                    // Temporary credentials taken from the reply: access key, secret key and
                    // session token.
                    BasicSessionCredentials credentials = new BasicSessionCredentials(s3Config.getData().getAwsMessage().getAccessKey(), s3Config.getData().getAwsMessage().getSecretKey(), s3Config.getData().getAwsMessage().getSessionToken());
                    AmazonS3Client s3 = new AmazonS3Client(credentials);
                    TransferUtility transferUtility = new TransferUtility(s3, this.reporter.application);
                    File file = new File(this.payload.getUploadFilePath());
                    this.listener.onInfo("----file.exists()----" + file.exists());
                    this.listener.onInfo("----getUpload_file_path----" + this.payload.getUploadFilePath());
                    // Reads back the parameters serialized in uploadLog; MapTypeToken gives Gson
                    // the Map<String, String> type.
                    Map<String, String> uploadParams = this.reporter.gson.fromJson(this.payload.getUploadParams(), new MapTypeToken(this).getType());
                    TransferObserver uploadObserver;
                    if (file.exists() && file.isFile()) {
                        DebugLog.logInfo("STATISTICS_TAG", "StatisticConfigure----getUpload_file_path----" + this.payload.getUploadFilePath());
                        // Email metadata is attached only on the first attempt; the retry (times
                        // 1) uploads the zip without it.
                        if (uploadParams.get("EMAIL_MSG") != null && this.times != 1) {
                            try {
                                ObjectMetadata metadata = this.reporter.buildEmailMetadata(s3Config, uploadParams.get("confirmationID"), uploadParams.get("EMAIL_MSG"));
                                uploadObserver = transferUtility.upload(s3Config.getData().getAwsMessage().getBucket(), s3Config.getData().getAwsMessage().getObjectKey(), file, metadata);
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (this.listener != null) {
                                    this.listener.onFaile(new Exception("邮件内容格式有问题"));
                                }

                                uploadObserver = transferUtility.upload(s3Config.getData().getAwsMessage().getBucket(), s3Config.getData().getAwsMessage().getObjectKey(), file);
                            }
                        } else {
                            uploadObserver = transferUtility.upload(s3Config.getData().getAwsMessage().getBucket(), s3Config.getData().getAwsMessage().getObjectKey(), file);
                        }

                        DebugLog.logInfo("STATISTICS_TAG", "StatisticConfigure----file----" + this.payload.getUploadFilePath());
                        uploadObserver.setTransferListener(new UploadTransferListener(this, startTime, s3Config, uploadParams, file));
                    } else {
                        if (this.listener != null) {
                            this.listener.onFaile(new Exception("log文件找不到"));
                        }

                        long duration = System.currentTimeMillis() - startTime;
                        this.reporter.reportUploadResult("0", s3Config.getData().getAwsMessage().getObjectKey(), uploadParams.get("confirmationID"), duration, 0L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.listener.onInfo("上传到s3失败 e=" + e);
                    if (this.listener != null) {
                        this.listener.onFaile(e);
                    }

                    if (this.reporter.uploadTimer != null) {
                        this.reporter.uploadTimer.cancel();
                    }
                }

            } else if (this.listener != null) {
                // A reply without the upload configuration ends the upload too.
                this.listener.onFaile(new Exception("获取上传s3配置失败"));
            }

        }

        @Override
        public void onFaile(Exception error) {
            this.listener.onInfo("获取上传s3配置失败 e=" + error);
            if (this.listener != null) {
                this.listener.onFaile(error);
            }

            if (this.reporter.uploadTimer != null) {
                this.reporter.uploadTimer.cancel();
            }

        }
    }

    /**
     * Subclassing TypeToken records the generic Map<String, String> type that Gson needs to build
     * the map.
     */
    static class MapTypeToken extends TypeToken<Map<String, String>> {
        final UploadCallback callback;

        MapTypeToken(UploadCallback callback) {
            this.callback = callback;
        }
    }

    /**
     * Polled once a second by the upload timer; compares the time since the config reply with
     * delayInterval.
     */
    static class UploadTimeoutTask extends TimerTask {
        final UploadCallback callback;
        final long startTime;

        UploadTimeoutTask(UploadCallback callback, long startTime) {
            this.callback = callback;
            this.startTime = startTime;
        }

        @Override
        public void run() {
            // Example: started at t, the check at about t+151 s is the first past 150,000 ms; it
            // marks the timeout, fails the listener and stops the timer, so it fires once.
            if (System.currentTimeMillis() - startTime > callback.reporter.delayInterval) {
                callback.reporter.uploadTimedOut = true;
                if (callback.listener != null) {
                    callback.listener.onFaile(new Exception("超时了"));
                }

                StatisticsLog.logInfo("超时了");
                if (callback.reporter.uploadTimer != null) {
                    callback.reporter.uploadTimer.cancel();
                }
            }

        }
    }

    /**
     * Follows one S3 transfer and turns its completion, failure or error into listener calls and
     * an uploadLogEvent.
     */
    static class UploadTransferListener implements TransferListener {
        final UploadCallback callback;
        final long startTime;
        final S3Config config;
        final Map<String, String> params;
        final File file;

        UploadTransferListener(UploadCallback callback, long startTime, S3Config config, Map<String, String> params, File file) {
            this.callback = callback;
            this.startTime = startTime;
            this.config = config;
            this.params = params;
            this.file = file;
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            DebugLog.logInfo("STATISTICS_TAG", "StatisticConfigure--onStateChanged---state--" + state);
            this.callback.listener.onInfo("--onStateChanged---state--" + state);
            // The result is reported with the zip size before the zip is deleted, since the size
            // is read from the file.
            if (TransferState.COMPLETED == state) {
                long duration = System.currentTimeMillis() - this.startTime;
                this.callback.reporter.reportUploadResult("1", this.config.getData().getAwsMessage().getObjectKey(), this.params.get("confirmationID"), duration, this.file.length());
                this.file.delete();
                Map<String, String> result = new HashMap<>();
                result.put("confirmationID", "" + this.params.get("confirmationID"));
                result.put("downloadUrl", this.config.getData().getAwsMessage().getDownloadUrl());
                // A completion after the timeout still reports and deletes, but the caller,
                // already failed by the timeout task, gets no onSuccess.
                if (this.callback.listener != null && !this.callback.reporter.uploadTimedOut) {
                    this.callback.listener.onSuccess(result);
                }

                if (this.callback.reporter.uploadTimer != null) {
                    this.callback.reporter.uploadTimer.cancel();
                }
            } else if (TransferState.FAILED == state) {
                // The first failed attempt asks for a fresh config and retries with times 1; a
                // failure on the retry is final. The timer keeps running across the retry until
                // the new config reply replaces it.
                if (this.callback.times != 1) {
                    this.callback.reporter.requestS3Config(this.callback.payload, this.callback.listener, 1);
                } else if (this.callback.listener != null) {
                    this.callback.listener.onFaile(new Exception("log文件上传失败failed"));
                    long duration = System.currentTimeMillis() - this.startTime;
                    this.callback.reporter.reportUploadResult("0", this.config.getData().getAwsMessage().getObjectKey(), this.params.get("confirmationID"), duration, this.file.length());
                    if (this.callback.reporter.uploadTimer != null) {
                        this.callback.reporter.uploadTimer.cancel();
                    }
                }
            }

        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            // Progress is only forwarded as info text.
            this.callback.listener.onInfo("log文件bytesTotal=" + bytesTotal + "    bytesCurrent=" + bytesCurrent);
        }

        @Override
        public void onError(int id, Exception ex) {
            this.callback.listener.onInfo("上传到s3失败 ex=" + ex);
            ex.printStackTrace();
            if (this.callback.listener != null) {
                this.callback.listener.onFaile(ex);
            }

            if (this.callback.reporter.uploadTimer != null) {
                this.callback.reporter.uploadTimer.cancel();
            }

            long duration = System.currentTimeMillis() - this.startTime;
            this.callback.reporter.reportUploadResult("0", this.config.getData().getAwsMessage().getObjectKey(), this.params.get("confirmationID"), duration, this.file.length());
        }
    }
}
