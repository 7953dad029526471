/*
 * Checks three paths of the statistics SDK as the running app drives it. The first is a feedback
 * send whose archive and mail fields land in Cloud's bucket. The second is an event that is
 * refused and then resent, followed by a finished direct-link step. The third is an SDK start for
 * an app whose label is plain text. Each test builds MainActivity before touching the SDK, and the
 * first two start Cloud. Nothing stops Cloud between tests, so the later ones rely only on what
 * they set up themselves.
 */
package com.galsaza.harmanbar.feedback;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.facebook.react.JavaScriptSide;
import com.facebook.react.bridge.ReadableMap;
import com.galsaza.harmanbar.MainActivity;
import com.google.gson.Gson;
import com.zentalia.statisticslibrary.utils.DirectoryCipher;
import com.zentalia.statisticslibrary.utils.StatisticsDatabase;
import com.zentalia.statisticslibrary.utils.StatisticsDbHelper;
import com.zentalia.statisticslibrary.utils.StatisticsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import app.statistics.StatisticConfigure;
import app.statistics.model.DirectLinkMessage;
import standin.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Test
    public void sendFeedbackUploadsTheLogsWithTheMail() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Cloud.start();
        JavaScriptSide js = new JavaScriptSide(RuntimeEnvironment.getApplication());
        // These lines go through the app's own logger, so the archive built by the feedback send
        // must carry them; the check at the end looks for the last one.
        for (int i = 0; i < 3; i++) js.call("RNAppManager", "printLog", "printLog line " + i);

        // On this first send the reply's first value must be null, and its second value is a JSON
        // object with downloadUrl and confirmationID.
        JavaScriptSide.Message sent = js.await("FeedBackRNManager", "SendFeedback", feedback("No sound", "me@example.com", "It stopped"));
        assertNull(sent.value());
        Map<?, ?> result = new Gson().fromJson((String) sent.values.get(1), Map.class);
        Cloud.StoredObject archive = Cloud.bucket().get(((String) result.get("downloadUrl")).replace("https://" + Cloud.BUCKET_HOST + "/", ""));
        // The mail fields are stored as Base64 metadata values and are decoded by text before
        // comparing.
        assertEquals("No sound", text(archive.metadata.get("mail-subject")));
        assertEquals("me@example.com", text(archive.metadata.get("mail-recipients")));
        // The confirmation ID from the reply is placed ahead of the user's comment, with a blank
        // line between, e.g. "ConfirmationID:7\n\nIt stopped".
        assertTrue(text(archive.metadata.get("mail-content")).startsWith("ConfirmationID:" + result.get("confirmationID") + "\n\nIt stopped"));
        assertTrue(logLines(archive.data).contains("printLog line 2"));

        // a second send within the SDK's interval is refused; with the cloud down the send fails
        int stored = Cloud.bucket().size();
        // A non-null first value marks the refusal, and the bucket size taken just before shows
        // how many objects existed at that point.
        assertNotNull(js.await("FeedBackRNManager", "SendFeedback", feedback("Again", "me@example.com", "x")).value());
        Cloud.stop();
        Thread.sleep(5_000);
        JavaScriptSide.Message down = js.await("FeedBackRNManager", "SendFeedback", feedback("Down", "me@example.com", "x"));
        assertNotNull(down.value());
        // A failed send replies with an empty string in place of the result JSON and adds no
        // object to the bucket.
        assertEquals("", down.values.get(1));
        assertEquals(stored, Cloud.bucket().size());
    }

    @Test
    public void theSdkResendsAnEventRefusedForExpiredKeysAndClearsAFinishedDirectLink() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Cloud.start();
        Application app = RuntimeEnvironment.getApplication();
        // Only INFO events are logged once this level list is saved, so the two events below must
        // be sent at INFO.
        StatisticsUtils.saveNeedLevels(app, List.of("INFO"));
        // The stored Firehose configuration is replaced with credentials the cloud refuses, so the
        // first put of the event fails. The event still reaching Cloud.events() shows that the SDK
        // sent it again.
        app.getSharedPreferences("EVENT_CONFIG", 0).edit().putString("AWS_MSG", "{\"remoteEnabled\":1,\"endpoint\":\"https://"
                + Cloud.FIREHOSE_HOST + "\",\"contentType\":\"application/x-amz-json-1.1\",\"target\":\"Firehose_20150804.PutRecordBatch\","
                + "\"serviceName\":\"firehose\",\"region\":\"us-east-1\",\"streamName\":\"s\",\"accessKey\":\"AKIAOLD\",\"secretKey\":\"old\","
                + "\"sessionToken\":\"old\"}").commit();
        StatisticConfigure.getInstance().logEvent("INFO", "refusedOnce", null);
        // This polls every 200 ms for at most 100 rounds, which is about 20 seconds, because the
        // upload runs off this thread.
        for (int i = 0; i < 100 && Cloud.events().stream().noneMatch(e -> e.contains("refusedOnce")); i++) Thread.sleep(200);
        assertTrue(Cloud.events().stream().anyMatch(e -> e.contains("refusedOnce")));

        DirectLinkMessage step = new DirectLinkMessage();
        step.setCommand("connectAP");
        step.setLevel("INFO");
        // The connectAP step is stored as a direct-link row. The DirectLinkSuccess event that
        // follows must leave the direct-link table empty.
        StatisticConfigure.getInstance().handleDirectLinkMessage(step);
        StatisticConfigure.getInstance().logEvent("INFO", "DirectLinkSuccess", null);
        assertTrue(new StatisticsDatabase(StatisticsDbHelper.getDatabase(app)).getDirectModels().isEmpty());
    }

    @Test
    public void theSdkStartsForAnAppWhoseLabelIsText() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // A labelRes of 0 means there is no label resource, so the label can only come from
        // nonLocalizedLabel. The test has no assertion and passes if init returns without
        // throwing.
        info.applicationInfo.labelRes = 0;
        info.applicationInfo.nonLocalizedLabel = "HarmanBar";
        StatisticConfigure.getInstance().init(app, "", true);
    }

    /**
     * Builds the JavaScript argument map with only hasKey and getString answered. Map.of throws on
     * a null value, so every argument must be non-null.
     */
    private static ReadableMap feedback(String subject, String email, String comment) {
        Map<String, String> values = Map.of("subject", subject, "email", email, "comment", comment);
        return new ReadableMap() {
            @Override
            public boolean hasKey(String name) {
                return values.containsKey(name);
            }

            @Override
            public String getString(String name) {
                return values.get(name);
            }
        };
    }

    /**
     * Decodes a Base64 metadata value into a string using the platform's default charset.
     */
    private static String text(String base64) {
        return new String(Base64.getDecoder().decode(base64));
    }

    /** The archive's files, unzipped and decrypted with the SDK's own cipher. */
    private static String logLines(byte[] zip) throws Exception {
        // The archive is written to a fresh temporary directory, unzipped into its "files"
        // subfolder, and decrypted there in place. The contents of every regular file found under
        // that folder are then joined in walk order, so a line can be searched for whichever file
        // holds it.
        File dir = Files.createTempDirectory("archive").toFile();
        File file = new File(dir, "log.zip");
        Files.write(file.toPath(), zip);
        StatisticsUtils.unzipFile(file.getPath(), dir.getPath() + "/files");
        new DirectoryCipher().decryptFilesIn(dir.getPath() + "/files");
        StringBuilder lines = new StringBuilder();
        for (File log : Files.walk(new File(dir, "files").toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).toArray(File[]::new)) {
            lines.append(new String(Files.readAllBytes(log.toPath())));
        }
        return lines.toString();
    }
}
