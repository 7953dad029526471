/*
 * Sends statistics data over OkHttp along two paths. reportEvent and reportEvents load the stored
 * AWS settings through EventConfigUtils, wrap each JSON event as a base64 record of an
 * EventRequest for the stored stream, and post it to the stored endpoint signed by
 * SigningInterceptor; if no settings are stored they start device registration instead. initDevice
 * and uploadLog post raw JSON to fixed URLs, with headers added by RequestAuthInterceptor. Each
 * call builds its own OkHttpClient with a 15-second connect timeout and returns at once. Listeners
 * are called later from OkHttp's background callback thread, not from the caller's thread.
 */
package com.zentalia.statistics.model;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zentalia.statistics.utils.EventConfigUtils;
import com.zentalia.statistics.utils.RequestAuthInterceptor;
import com.zentalia.statistics.utils.SigningInterceptor;
import com.zentalia.statistics.utils.StatisticLogger;

import statistics.config.StatisticConfigure;
import statistics.config.bean.EventRequest;
import statistics.config.bean.UploadResponse;
import statistics.config.bean.UploadResult;
import statistics.config.bean.UploadTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static com.zentalia.statistics.utils.StatisticConstants.DEVICE_INFO_URL;
import static com.zentalia.statistics.utils.StatisticConstants.LOG_UPLOAD_URL;
import static com.zentalia.statistics.utils.StatisticConstants.PLATFORM;
import static com.zentalia.statistics.utils.StatisticConstants.STATISTICS_TAG;

/**
 * 数据统计Model
 */
public class StatisticModel {

    private static String TAG = "StatisticModel";
    /**
     * Application context, used only to load the stored AWS settings.
     */
    private  Context context;

    public StatisticModel(Application application) {
         this.context = application;
    }

    /**
     * Sends one event asynchronously. The listener hears nothing when sending is skipped: with no
     * stored settings the method only starts device registration, and with an empty endpoint,
     * content type, key, secret or stream name it returns early. In neither case is the event kept
     * for a later send.
     */
    public void reportEvent(final String eventJson, final OnUpEventListener listener) {
        // Appends a newline before encoding, so each record decodes to the event text plus a
        // newline, e.g. {"a":1} is sent as the base64 of {"a":1} followed by a newline.
        String jsonMsg = eventJson+"\n";
        UploadResponse.ResponseData.AwsMessage awsMessage = EventConfigUtils.loadAwsMessage(context);
        if (awsMessage == null) {
            // Registration is started with a null argument and nothing here waits for it, so this
            // event is not sent.
            StatisticConfigure.registerDevice(null);
        } else {
            //若关键字段缺失 则返回该函数
            if (awsMessage.endpoint().equals("") || awsMessage.contentType().equals("") || awsMessage.accessKey().equals("") || awsMessage.secretKey().equals("") || awsMessage.streamName().equals("")) {
                return;
            }
            // Keys are read from the settings loaded above and refresh does nothing; updated keys
            // are picked up only because every call reloads the settings and builds a new
            // provider.
            AWSCredentialsProvider provider = new AWSCredentialsProvider() {
                @Override
                public AWSCredentials getCredentials() {
                    return new BasicAWSCredentials(awsMessage.accessKey(), awsMessage.secretKey());
                }

                @Override
                public void refresh() {
                }
            };
            // Signs with the stored service name and region; a new interceptor and client are
            // built on every call.
            SigningInterceptor interceptor = new SigningInterceptor(provider, awsMessage.serviceName(), awsMessage.region());

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .build();

            Request.Builder builder = new Request.Builder();
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();

            // One request with one record, addressed to the stored stream name.
            EventRequest eventRequest = new EventRequest(awsMessage.streamName());
            List<EventRequest.EventRecord> records = new ArrayList<>();
            EventRequest.EventRecord record = new EventRequest.EventRecord();
            //json的base64字符串
            record.setData(Base64.encodeToString(jsonMsg.getBytes(), Base64.NO_WRAP));
            records.add(record);
            eventRequest.setRecords(records);

            // No media type on the body, so Content-Type comes only from the header set below from
            // the stored settings.
            RequestBody body = RequestBody.create(null, gson.toJson(eventRequest));
            // Target, content type and session token all come from the stored settings; the signer
            // adds its own date and Authorization headers on top of them.
            Request request = builder.url(awsMessage.endpoint())
                    .addHeader("X-Amz-Target", awsMessage.amzTarget())
                    .addHeader("Content-Type", awsMessage.contentType())
                    .addHeader("X-Amz-Security-Token", awsMessage.securityToken())
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onError(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A 200 body is sorted by substring: if it contains FailedPutCount it is
                    // parsed into an UploadResult for onSuccess; the token-expiry message leads to
                    // onExpire with the original event text, without the added newline; anything
                    // else goes to onError as the raw body.
                    if (response.code() == 200) {
                        String responseBody = new String(response.body().bytes());
                        if (responseBody.contains("FailedPutCount")) {
                            Gson gson = new Gson();
                            UploadResult uploadResult = gson.fromJson(responseBody, UploadResult.class);
                            listener.onSuccess(uploadResult);
                        } else if (responseBody.contains("The security token included")) {
                            listener.onExpire(eventJson);
                        }else {
                            listener.onError(responseBody);
                        }
                    } else {
                        // Non-200: the status is logged, the body is not read, and the listener
                        // gets a fixed message without the code.
                        StatisticLogger.log(STATISTICS_TAG,TAG + "reportEvent 发送失败 code=" + response.code());
                        listener.onError("获取失败");
                    }
                }
            });
        }
    }

    /**
     * uploadParams is sent as the JSON request body, and uuid is the device id the auth headers
     * are built with.
     */
    public void uploadLog(String projectName,String uploadParams,String uuid,final OnGetUpLoadMessageListener listener){
        // Headers are computed from uploadParams, the same string posted below, so the content
        // hash in the headers matches the body that is sent.
        final RequestAuthInterceptor authInterceptor = new RequestAuthInterceptor(projectName,PLATFORM,uuid,uploadParams);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(authInterceptor)
                .build();
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), uploadParams);
        Request request = new Request.Builder()
                .url(LOG_UPLOAD_URL)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                       listener.onFaile(e);
                StatisticLogger.log(STATISTICS_TAG,TAG + "onError=" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On 200 the body is parsed as UploadTask only when the sent uploadParams contain
                // the text id. Otherwise, and on any other status, onFaile gets a new Exception
                // and the body is not read.
                if (response.code() == 200) {
                    if(uploadParams.contains("id")){
                        String responseBody = new String(response.body().bytes());
                        StatisticLogger.log(STATISTICS_TAG,TAG + "json=" + responseBody);
                        StatisticLogger.log(STATISTICS_TAG,TAG + "response.headers().="+ response.headers());
                        Gson gson = new Gson();
                        UploadTask uploadTask = gson.fromJson(responseBody, UploadTask.class);
                        listener.onSuccess(uploadTask);
                    }else {
                        listener.onFaile(new Exception("服务器数据异常"));
                    }
                } else {
                    StatisticLogger.log(STATISTICS_TAG,TAG + "getUpMessage获取数据失败code=" + response.code());
                    listener.onFaile(new Exception("获取失败"));
                }
            }
        });
    }
    /**
     * Posts device info to DEVICE_INFO_URL, signed with headers derived from projectName, the
     * platform, deviceUid and initJson itself. The try only guards building and enqueuing the
     * call; exceptions thrown inside the callbacks, such as from parsing the response, are not
     * caught by it.
     */
    public void initDevice(String projectName, String initJson, String deviceUid, final OnUpDeviceListener listener) {
        StatisticLogger.log(STATISTICS_TAG,TAG + "json=" + initJson);
        try {
            final RequestAuthInterceptor authInterceptor = new RequestAuthInterceptor(projectName,PLATFORM,deviceUid,initJson);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(authInterceptor)
                    .build();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), initJson);
            Request request = new Request.Builder()
                    .url(DEVICE_INFO_URL)
                    .post(body)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onError(e.getMessage());
                    StatisticLogger.logError(STATISTICS_TAG,TAG + "e=" + e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any 200 body is handed to Gson as an UploadResponse without a content check;
                    // other codes log the status and body as an error and report a fixed message.
                    if (response.code() == 200) {
                            String responseBody = new String(response.body().bytes());
                        Gson gson = new Gson();
                        UploadResponse uploadResponse = gson.fromJson(responseBody, UploadResponse.class);
                        listener.onSuccess(uploadResponse);
                    } else {
                        StatisticLogger.logError(STATISTICS_TAG,TAG + "initDevice获取数据失败 code=" + response.code()+ "   body="+ new String(response.body().bytes()));
                        listener.onError("获取失败");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Batch form of reportEvent: each string becomes one record of a single request. Null or empty
     * lists are logged and skipped; missing or incomplete settings also return without calling the
     * listener.
     */
    public void reportEvents(final List<String> jsons, final OnUpEventsListener listener) {
        if (jsons == null || jsons.size()<1){
            StatisticLogger.log(STATISTICS_TAG,TAG + "reportEvents 上报事件数据为空 jsons=" + jsons);
            return;
        }
        UploadResponse.ResponseData.AwsMessage awsMessage = EventConfigUtils.loadAwsMessage(context);
        if (awsMessage == null){
            // Registration is started and the batch is not sent; returning here keeps the null
            // settings from being read below.
            StatisticConfigure.registerDevice(null);
            return;
        }
        //若关键字段缺失 则返回该函数
        if (awsMessage.endpoint().equals("")||awsMessage.contentType().equals("")||awsMessage.accessKey().equals("")||awsMessage.secretKey().equals("")||awsMessage.streamName().equals("")){
            return;
        }
        AWSCredentialsProvider provider = new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                return new BasicAWSCredentials(awsMessage.accessKey(), awsMessage.secretKey());
            }

            @Override
            public void refresh() {
            }
        };
        SigningInterceptor interceptor = new SigningInterceptor(provider, awsMessage.serviceName(), awsMessage.region());
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build();
        Request.Builder builder = new Request.Builder();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        EventRequest eventRequest = new EventRequest(awsMessage.streamName());
        List<EventRequest.EventRecord> records = new ArrayList<>();
        // Records keep list order, and each is its string plus a newline in base64 without line
        // breaks; e.g. a list of three events yields three records in one body.
        for (int i=0;i<jsons.size();i++){
            EventRequest.EventRecord record = new EventRequest.EventRecord();
            //json的base64字符串
            String jsonMsg = jsons.get(i)+"\n";
            record.setData(Base64.encodeToString(jsonMsg.getBytes(), Base64.NO_WRAP));
            records.add(record);
        }
        eventRequest.setRecords(records);

        RequestBody body = RequestBody.create(null, gson.toJson(eventRequest));
        Request request = builder.url(awsMessage.endpoint())
                .addHeader("X-Amz-Target", awsMessage.amzTarget())
                .addHeader("Content-Type", awsMessage.contentType())
                .addHeader("X-Amz-Security-Token", awsMessage.securityToken())
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String responseBody = new String(response.body().bytes());
                    if (responseBody.contains("FailedPutCount")) {
                        Gson gson = new Gson();
                        UploadResult uploadResult = gson.fromJson(responseBody, UploadResult.class);
                        listener.onSuccess(uploadResult);
                    } else if(responseBody.contains("The security token included in the request is invalid.")){
                        listener.onExpire(jsons);
                    }else {
                        listener.onError(responseBody);
                    }
                } else {
                    StatisticLogger.log(STATISTICS_TAG,TAG + "reportEvents 发送失败 code=" + response.code());
                    // Non-200 reads the body into the error message along with the status code.
                    listener.onError("获取失败code=" + response.code()+ "   msg="+ new String(response.body().bytes()));
                }
            }
        });
    }
}
