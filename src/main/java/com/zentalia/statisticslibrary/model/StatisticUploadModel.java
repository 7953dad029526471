/*
 * Sends statistics to remote services over OkHttp; each upload method builds its own client with a
 * 15-second connect timeout and enqueues one asynchronous POST. uploadEvent and uploadEvents read
 * the stored AwsMessage and wrap each event as a Base64 record in an UploadRequest JSON body.
 * AwsSigningInterceptor then signs that body with the config's keys, service and region.
 * uploadDeviceInfo and uploadLog post caller-supplied JSON to fixed endpoints, signed by
 * RequestSigningInterceptor with the app id and a caller-computed sign. Results reach the matching
 * listener from OkHttp's background callback thread, not the caller's thread.
 */
package com.zentalia.statisticslibrary.model;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import app.statistics.StatisticConfigure;
import app.statistics.model.UploadResult;
import app.statistics.model.DeviceResponse;
import app.statistics.model.DeviceResponse.ResponseData.AwsMessage;
import app.statistics.model.S3Config;
import app.statistics.model.UploadRequest;
import app.statistics.model.UploadRequest.EventRecord;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zentalia.statisticslibrary.utils.AwsSigningInterceptor;
import com.zentalia.statisticslibrary.utils.Constants;
import com.zentalia.statisticslibrary.utils.RequestSigningInterceptor;
import com.zentalia.statisticslibrary.utils.StatisticsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class StatisticUploadModel {
    private static String TAG = "StatisticModel";
    /**
     * Holds the Application passed to the constructor; it is used only to read the stored AWS
     * message config.
     */
    private Context context;

    public StatisticUploadModel(Application application) {
        this.context = application;
    }

    /**
     * Posts one event as a single record. It needs a stored AwsMessage with a non-empty endpoint,
     * content type, access key, secret key and stream name. If the config is absent, a refresh is
     * requested; in that case, and when any of those fields is empty, the listener gets no
     * callback.
     */
    public void uploadEvent(String event, OnUpEventListener listener) {
        // The trailing newline is part of the encoded bytes: "click" becomes "click" plus a
        // newline, whose Base64 is Y2xpY2sK.
        String data = event + "\n";
        final AwsMessage config = StatisticsUtils.getAwsMessage(context);
        // No config yet: StatisticConfigure is asked to refresh it and this event is dropped
        // without notifying the listener.
        if (config == null) {
            StatisticConfigure.getInstance().refreshConfig(null);
            return;
        }
        if (!config.getEndpoint().equals("")
                && !config.getContentType().equals("")
                && !config.getAccessKey().equals("")
                && !config.getSecretKey().equals("")
                && !config.getStreamName().equals("")
        ) {

            // Gives the signer credentials built from the captured config keys on each request;
            // refresh has nothing to reload because the keys never change for this call.
            AWSCredentialsProvider provider = new AWSCredentialsProvider() {
                @Override
                public AWSCredentials getCredentials() {
                    return new BasicAWSCredentials(config.getAccessKey(), config.getSecretKey());
                }

                @Override
                public void refresh() {

                }
            };

            // Signs with the service name and region from the same config, so the signature scope
            // follows the stored settings.
            final AwsSigningInterceptor signingInterceptor = new AwsSigningInterceptor(provider, config.getServiceName(), config.getRegion());
            // A new client per call, so no connection pool or interceptor is shared between
            // uploads.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(signingInterceptor)
                    .build();
            Request.Builder reqBuilder = new Request.Builder();
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            // The request body carries the stream name and a records list holding the one
            // EventRecord for this event.
            UploadRequest uploadRequest = new UploadRequest(config.getStreamName());
            List<EventRecord> records = new ArrayList<>();
            EventRecord record = new EventRecord();
            // NO_WRAP keeps line breaks out of the encoded data inside the JSON string.
            record.setData(Base64.encodeToString(data.getBytes(), Base64.NO_WRAP));
            records.add(record);
            uploadRequest.setRecords(records);

            String json = gson.toJson(uploadRequest);
            // A null media type adds no Content-Type of its own, leaving the config's header as
            // the only one; OkHttp encodes the string as UTF-8.
            RequestBody body = RequestBody.create(null, json);

            // The target, content type and session token headers are set before the interceptor
            // runs; the interceptor then adds the signature headers on top.
            Request request = reqBuilder
                    .url(config.getEndpoint())
                    .addHeader("X-Amz-Target", config.getTarget())
                    .addHeader("Content-Type", config.getContentType())
                    .addHeader("X-Amz-Security-Token", config.getSessionToken())
                    .post(body).build();
            Call call = client.newCall(request);
            // onFailure and onResponse run on an OkHttp worker thread, so listeners that touch UI
            // need to switch threads themselves.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onError(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only HTTP 200 bodies are examined, and the body text decides the outcome. A
                    // FailedPutCount field means a parsable UploadResult, the security-token
                    // message means expiry, and any other text goes to onError verbatim.
                    if (response.code() == 200) {
                        String json = new String(response.body().bytes());
                        if (json.contains("FailedPutCount")) {
                            Gson gson = new Gson();
                            UploadResult api = gson.fromJson(json, UploadResult.class);
                            listener.onSuccess(api);
                        } else if (json.contains("The security token included")) {
                            // Hands back the original event text, without the appended newline.
                            listener.onExpire(event);

                        } else {
                            listener.onError(json);
                        }

                    } else {
                        // Any non-200 status gets a fixed failure text; the status code and body
                        // are not passed on.
                        listener.onError("获取失败");
                    }

                }

            });
        }
    }

    /**
     * Batch form of uploadEvent with the same config precondition and silent return; a null or
     * empty list does nothing at all.
     */
    public void uploadEvents(final List<String> events, final OnUpEventsListener listener) {
        if (events != null && events.size() >= 1) {
            final AwsMessage config = StatisticsUtils.getAwsMessage(context);
            if (config == null) {
                StatisticConfigure.getInstance().refreshConfig(null);
                return;
            }

            if (!config.getEndpoint().equals("")
                    && !config.getContentType().equals("")
                    && !config.getAccessKey().equals("")
                    && !config.getSecretKey().equals("")
                    && !config.getStreamName().equals("")
            ) {

                AWSCredentialsProvider provider = new AWSCredentialsProvider() {
                    @Override
                    public AWSCredentials getCredentials() {
                        return new BasicAWSCredentials(config.getAccessKey(), config.getSecretKey());
                    }

                    @Override
                    public void refresh() {

                    }
                };

                final AwsSigningInterceptor signingInterceptor = new AwsSigningInterceptor(provider, config.getServiceName(), config.getRegion());
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .addInterceptor(signingInterceptor)
                        .build();
                Request.Builder reqBuilder = new Request.Builder();
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                UploadRequest uploadRequest = new UploadRequest(config.getStreamName());
                List<EventRecord> records = new ArrayList<>();
                // One record per event in list order, each with its own trailing newline; for
                // example, ["a","b"] gives two records, a plus newline and b plus newline.
                for (int i = 0; i < events.size(); i++) {
                    EventRecord record = new EventRecord();
                    record.setData(Base64.encodeToString((events.get(i) + "\n").getBytes(), Base64.NO_WRAP));
                    records.add(record);
                }

                uploadRequest.setRecords(records);
                String json = gson.toJson(uploadRequest);
                RequestBody body = RequestBody.create(null, json);

                Request request = reqBuilder
                        .url(config.getEndpoint())
                        .addHeader("X-Amz-Target", config.getTarget())
                        .addHeader("Content-Type", config.getContentType())
                        .addHeader("X-Amz-Security-Token", config.getSessionToken())
                        .post(body).build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        listener.onError(e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.code() == 200) {
                            String json = new String(response.body().bytes());
                            if (json.contains("FailedPutCount")) {
                                Gson gson = new Gson();
                                UploadResult api = gson.fromJson(json, UploadResult.class);
                                listener.onSuccess(api);
                            } else if (json.contains("The security token included in the request is invalid.")) {
                                // Hands back the whole input list, not a subset of it.
                                listener.onExpire(events);
                            } else {
                                listener.onError(json);

                            }

                        } else {
                            // Unlike uploadEvent, the error text here includes the status code and
                            // the response body.
                            listener.onError("获取失败" + "code=" + response.code() + "   msg=" + new String(response.body().bytes()));

                        }

                    }

                });
            }
        }
    }


    /**
     * Posts caller-built device JSON; the same json string is both handed to
     * RequestSigningInterceptor and sent as the body. Exceptions thrown while building or
     * enqueuing the request are printed and swallowed, leaving the listener uncalled.
     */
    public void uploadDeviceInfo(String appid, String json, String sign, final OnUpDeviceListener listener) {

        try {
            RequestSigningInterceptor signingInterceptor = new RequestSigningInterceptor(appid, Constants.PLATFORM, sign, json);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(signingInterceptor)
                    .build();
            // Declares application/json on the body itself, unlike the event uploads, which take
            // the content type from config headers.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);

            Call call = client.newCall(new Request.Builder().url(Constants.DEVICE_INFO_URL)
                    .post(body).build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onError(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A 200 body is parsed straight into DeviceResponse; other statuses get a
                    // fixed failure text.
                    if (response.code() == 200) {
                        String str = new String(response.body().bytes());

                        Gson gson = new Gson();
                        DeviceResponse resp = gson.fromJson(str, DeviceResponse.class);
                        listener.onSuccess(resp);
                    } else {
                        listener.onError("获取失败");
                    }

                }

            });
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Same request shape as uploadDeviceInfo but aimed at LOG_UPLOAD_URL and reporting an
     * S3Config; there is no try/catch, so errors raised while building the request propagate to
     * the caller.
     */
    public void uploadLog(String appid, String data, String sign, final OnGetUpLoadMessageListener listener) {

        RequestSigningInterceptor signingInterceptor = new RequestSigningInterceptor(appid, Constants.PLATFORM, sign, data);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(signingInterceptor)
                .build();
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), data);

        Call call = client.newCall(new Request.Builder().url(Constants.LOG_UPLOAD_URL)
                .post(body).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures pass the IOException itself rather than only its message.
                listener.onFaile(e);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    if (!data.contains("id")) {
                        listener.onFaile(new Exception("服务器数据异常"));
                        return;
                    }
                    String json = new String(response.body().bytes());

                    Gson gson = new Gson();
                    S3Config resp = gson.fromJson(json, S3Config.class);
                    listener.onSuccess(resp);
                } else {
                    // Non-200: the response body text is appended to the exception message.
                    String json = new String(response.body().bytes());
                    listener.onFaile(new Exception("获取失败" + json));

                }

            }

        });
    }

    public void applyCommonParams(Map<String, Object> params) {
    }
}
