/*
 * Drives the statistics SDK directly against Cloud. It covers request signing, the archive upload
 * and its mail metadata, the AES helpers, lifecycle rows, the device table and schema downgrade,
 * and a few utilities. Each test starts MainActivity and Cloud in startApp and stops Cloud in
 * stopCloud. Every listener callback drops its result into the shared answers queue. next() takes
 * the first answer from that queue while idling the app's loopers, because the callbacks may
 * arrive on another thread or on the main looper.
 */
package com.galsaza.harmanbar.feedback;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.statistics.StatisticConfigure;
import app.statistics.model.CommandEvent;
import app.statistics.model.UploadResult;
import app.statistics.model.UploadPayload;

import com.facebook.react.JavaScriptSide;
import com.galsaza.harmanbar.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zentalia.statisticslibrary.model.OnUpEventListener;
import com.zentalia.statisticslibrary.model.OnUpLoadLogListener;
import com.zentalia.statisticslibrary.model.StatisticUploadModel;
import com.zentalia.statisticslibrary.utils.AesCrypto;
import com.zentalia.statisticslibrary.utils.DirectLinkLifecycleObserver;
import com.zentalia.statisticslibrary.utils.ConfigListStore;
import com.zentalia.statisticslibrary.utils.Constants;
import com.zentalia.statisticslibrary.utils.BleLifecycleObserver;
import com.zentalia.statisticslibrary.utils.ObserverHub;
import com.zentalia.statisticslibrary.utils.StatisticsDatabase;
import com.zentalia.statisticslibrary.utils.StatisticsDbHelper;
import com.zentalia.statisticslibrary.utils.StatisticsUtils;
import com.zentalia.statisticslibrary.utils.ToastUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.Cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsSdkTest {
    /**
     * Holds listener results in arrival order: "success", "error …", "expired …" strings from
     * events, and result maps or exceptions from uploads.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private final Gson gson = new Gson();

    @Before
    public void startApp() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Cloud.start();
    }

    @After
    public void stopCloud() {
        Cloud.stop();
    }

    /**
     * The registration (LKP1) and the Firehose records (AWS SigV4) are signed as the cloud checks them; a record signed
     * with another secret is an error, one with an access key the cloud does not know is an expired token.
     */
    @Test
    public void requestsAreSignedAsTheCloudChecksThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StatisticConfigure.getInstance().initAppByDevices();
        // Polls every 50 ms for up to 200 rounds, about 10 seconds, until registration has saved
        // the level list, and only then uploads.
        for (int i = 0; i < 200 && StatisticsUtils.getNeedLevels(app) == null; i++) Thread.sleep(50);
        StatisticUploadModel model = new StatisticUploadModel(app);
        model.uploadEvent("{\"action\":\"openApp\"}", eventListener());
        assertEquals("success", next());
        assertTrue(Cloud.events().contains("{\"action\":\"openApp\"}"));

        // Each change below edits the saved AWS_MSG JSON and writes it back, so the next upload
        // signs with the altered values.
        JsonObject config = gson.fromJson(StatisticsUtils.getConfigValue(app, "AWS_MSG", ""), JsonObject.class);
        config.addProperty("secretKey", "another secret");
        StatisticsUtils.putConfigValue(app, "AWS_MSG", config.toString());
        model.uploadEvent("{\"action\":\"forged\"}", eventListener());
        assertTrue(((String) next()).startsWith("error"));
        config.addProperty("accessKey", "AKIAUNKNOWN");
        StatisticsUtils.putConfigValue(app, "AWS_MSG", config.toString());
        model.uploadEvent("{\"action\":\"stale\"}", eventListener());
        // The expired callback gets the event text, which the listener trims, so the exact JSON
        // comes back after the "expired " prefix.
        assertEquals("expired {\"action\":\"stale\"}", next());
    }

    /**
     * The zip goes where the upload configuration says, the mail under its metadata names (an empty recipient left
     * out); the retry (times 1) does not send the mail again.
     */
    @Test
    public void uploadFollowsTheUploadConfiguration() throws Exception {
        // The recipients item has an empty value, so it must not become a mail-recipients metadata
        // key.
        String mail = "json={\"items\":[{\"key\":\"subject\",\"value\":\"S\"},{\"key\":\"recipients\",\"value\":\"\"},{\"key\":\"content\",\"value\":\"Hi\"}]}";
        Cloud.StoredObject first = upload(mail, 0);
        assertArrayEquals("zip".getBytes(), first.data);
        assertEquals(Set.of("mail-content", "mail-subject"), first.metadata.keySet());
        // Shows the full mail body: the confirmation ID from the upload params, a blank line, the
        // content, two blank lines, then the DownloadUri line.
        assertEquals("ConfirmationID:7\n\nHi\n\n\nDownloadUri:|downloadUrl|", new String(Base64.getDecoder().decode(first.metadata.get("mail-content"))));
        // A call with times 1 uploads the zip again but stores no metadata at all.
        assertEquals(Map.of(), upload(mail, 1).metadata);
    }

    /**
     * What encryptToHex makes, decryptHex reads back; encryptToBase64 gives the same bytes; a key AES cannot take
     * (20 characters) is refused as such.
     */
    @Test
    public void aesCiphers() throws Exception {
        String hex = AesCrypto.encryptToHex("key", "hello");
        assertEquals("hello", AesCrypto.decryptHex("key", hex));
        // The MIME decoder accepts line breaks in the Base64 text. Equal hex strings show that
        // both encryptions of the same key and text give the same bytes.
        assertEquals(hex, AesCrypto.bytesToHex(Base64.getMimeDecoder().decode(AesCrypto.encryptToBase64("key", "hello"))));
        File log = File.createTempFile("log", ".txt");
        // AES only takes 16-, 24- or 32-byte keys, so a 20-character key fits none of them.
        assertThrows(IllegalArgumentException.class, () -> AesCrypto.encryptFile(log, "AESlog.txt", log.getParent() + File.separator, "12345678901234567890"));
    }

    /** A lifecycle step is stored at INFO level, for the direct-link and the BLE flow alike. */
    @Test
    public void lifecycleStepsKeepTheirLevel() {
        StatisticsDatabase store = new StatisticsDatabase(StatisticsDbHelper.getDatabase(RuntimeEnvironment.getApplication()));
        // Both tables are emptied first, so each level list below holds exactly the row written by
        // its own observer.
        store.clearModels();
        store.clearDirectModels();
        CommandEvent back = new CommandEvent();
        back.setEventType(Constants.DIRECTLINK_BACK_EVENT);
        // The same back event goes to both observers: the direct-link observer writes to the
        // direct-model table and the BLE observer to the model table.
        new DirectLinkLifecycleObserver().update(ObserverHub.getInstance(), back);
        new BleLifecycleObserver().update(ObserverHub.getInstance(), back);
        assertEquals(List.of("INFO"), store.getDirectModelLevels());
        assertEquals(List.of("INFO"), store.getModelLevels());
    }

    /** Saving a known device changes only its row; a database left by a newer build (version 5) opens, recreated. */
    @Test
    public void statisticsDatabaseKeepsRowsApart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StatisticsDatabase store = new StatisticsDatabase(StatisticsDbHelper.getDatabase(app));
        store.clearDeviceInfo();
        store.saveDeviceInfo(Map.<String, Object>of("uuid", "u1", "ssid", "home"));
        store.saveDeviceInfo(Map.<String, Object>of("uuid", "u2", "ssid", "office"));
        // Saving u1 a second time replaces its ssid instead of adding a third row. u1 keeps its
        // place ahead of u2, so the expected list has two rows.
        store.saveDeviceInfo(Map.<String, Object>of("uuid", "u1", "ssid", "cabin"));
        assertEquals(List.of(Map.of("uuid", "u1", "ssid", "cabin"), Map.of("uuid", "u2", "ssid", "office")), store.getDeviceInfos());

        // The database file is reopened and marked version 5, higher than the version the helper
        // expects.
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("statistic.db"), null);
        newer.setVersion(5);
        newer.close();
        // A new helper is built through its non-public constructor by reflection, so the marked
        // file is opened again. Opening it must leave version 4, the downgrade path having
        // recreated the database.
        Constructor<StatisticsDbHelper> helper = StatisticsDbHelper.class.getDeclaredConstructor(Context.class);
        helper.setAccessible(true);
        assertEquals(4, helper.newInstance(app).getWritableDatabase().getVersion());
    }

    /**
     * A regular file is no directory to copy; a saved list loads back as its element type; a toast from a worker
     * thread is shown without holding that thread.
     */
    @Test
    public void utilitiesOnPlainInput() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = File.createTempFile("log", ".txt");
        // copyDirectory returns false when the source path is a regular file rather than a
        // directory.
        assertFalse(StatisticsUtils.copyDirectory(file.getPath(), file.getParent() + File.separator + "copy" + File.separator));

        UploadPayload payload = new UploadPayload();
        payload.setUploadFilePath("a.zip");
        ConfigListStore.saveList(app, "uploads", List.of(payload));
        // loadList is given UploadPayload.class, so the saved JSON comes back as typed objects
        // whose getters work.
        assertEquals("a.zip", ConfigListStore.loadList(app, "uploads", UploadPayload.class).get(0).getUploadFilePath());

        Thread worker = new Thread(() -> ToastUtils.showToast(app, "sent"));
        worker.setDaemon(true);
        worker.start();
        // If showToast blocked its thread, the worker would still be alive after this 5-second
        // wait. The daemon flag keeps such a thread from holding the JVM open.
        worker.join(5000);
        assertFalse(worker.isAlive());
        // The toast is only posted to the main looper, so that looper must run before the toast
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sent", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Uploads a 3-byte zip containing "zip", with uuid u1, confirmation ID 7 and the given mail
     * params, and returns the object stored under the reported downloadUrl. If an exception
     * arrives instead of a result map, the cast fails and so does the test.
     */
    private Cloud.StoredObject upload(String mail, int times) throws Exception {
        File zip = File.createTempFile("log", ".zip");
        Files.write(zip.toPath(), "zip".getBytes());
        UploadPayload payload = new UploadPayload();
        payload.setUploadFilePath(zip.getPath());
        payload.setUploadParams(gson.toJson(Map.of("uuid", "u1", "confirmationID", "7", "EMAIL_MSG", mail)));
        StatisticConfigure.getInstance().requestS3Config(payload, new OnUpLoadLogListener() {
            @Override
            public void onSuccess(Map<String, String> result) {
                answers.add(result);
            }

            @Override
            public void onFaile(Exception e) {
                answers.add(e);
            }

            @Override
            public void onInfo(String info) {
            }
        }, times);
        Map<?, ?> result = (Map<?, ?>) next();
        assertEquals("7", result.get("confirmationID"));
        return Cloud.bucket().get(((String) result.get("downloadUrl")).replace("https://" + Cloud.BUCKET_HOST + "/", ""));
    }

    private OnUpEventListener eventListener() {
        return new OnUpEventListener() {
            @Override
            public void onSuccess(UploadResult bean) {
                answers.add("success");
            }

            @Override
            public void onError(String msg) {
                answers.add("error " + msg);
            }

            @Override
            public void onExpire(String event) {
                answers.add("expired " + event.trim());
            }
        };
    }

    /** The next answer, running the app's loopers (S3 transfers report on the main thread) while it waits. */
    private Object next() throws InterruptedException {
        // Runs up to 1000 rounds of idling the app's loopers and then waiting 10 ms, so a missing
        // answer fails after at least about 10 seconds.
        for (int i = 0; i < 1000; i++) {
            JavaScriptSide.idle();
            Object answer = answers.poll(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (answer != null) return answer;
        }
        throw new AssertionError("no answer");
    }
}
