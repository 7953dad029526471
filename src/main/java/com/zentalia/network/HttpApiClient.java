/*
 * Sends HTTP GET, POST, PUT and DELETE requests through OkHttp and hands the results back on the
 * Android main thread. Each asynchronous public method delegates to a private send method. That
 * method builds a Request from optional headers and a body, enqueues it on the instance's
 * OkHttpClient, and converts any response with readResponse on OkHttp's worker thread. It then
 * posts the result to the ResponseCallback through mainHandler. getSync is the only blocking path.
 * forItem picks a subclass singleton from a RequestItem's security string, and buildBaseUrl forms
 * the matching command URL. Timeouts are read from NetworkConfig when an instance is constructed,
 * so later changes leave existing instances as they were.
 */
package com.zentalia.network;

import android.os.Handler;
import android.os.Looper;

import com.zentalia.request.RequestItem;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpApiClient {

    /**
     * A name/value pair used as an HTTP request header and, in the form builders, as a form field.
     * Both fields are package-private and stay null after the no-argument constructor.
     */
    public static class Header {
        String name;
        String value;

        public Header() {

        }

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Blocks the calling thread until the GET finishes. It returns the converted response, or null
     * when execution throws; a malformed url throws out of this call instead.
     */
    public OkHttpResponseItem getSync(String url) {
        return executeGet(url);
    }

    public void delete(String url, final ResponseCallback callback) {
        sendDelete(url, callback);
    }

    /**
     * The headers list is not sent as request headers: sendPost passes it to buildFormPostRequest,
     * so each pair becomes a form-encoded body field.
     */
    public void post(String url, final ResponseCallback callback, List<Header> headers) {
        sendPost(url, callback, headers);
    }

    public void putFile(String url, final ResponseCallback callback, List<Header> headers, File file) {
        sendPutFile(url, callback, headers, file);
    }

    /**
     * The body goes out with no media type, so any Content-Type must come from the headers list;
     * putText, by contrast, labels its body as JSON.
     */
    public void postText(String url, final ResponseCallback callback, List<Header> headers, String body) {
        sendPostText(url, callback, headers, body);
    }

    /**
     * Unlike post, headers here become real request headers and formVariables become the
     * form-encoded body.
     */
    public void postForm(String url, final ResponseCallback callback, List<Header> headers, List<Header> formVariables) {
        sendPostForm(url, callback, headers, formVariables);
    }

    /**
     * Argument order differs from delete: headers come first.
     */
    public void deleteWithHeaders(List<Header> headers, String url, final ResponseCallback callback) {
        sendDeleteWithHeaders(url, callback, headers);
    }

    public void get(String url, final ResponseCallback callback) {
        sendGet(url, callback);
    }

    public void putText(String url, final ResponseCallback callback, List<Header> headers, String body) {
        sendPutText(url, callback, headers, body);
    }

    public void putForm(String url, final ResponseCallback callback, List<Header> headers, List<Header> formHeaders) {
        sendPutForm(url, callback, headers, formHeaders);
    }

    /**
     * Headers come first, as in deleteWithHeaders, and sendGetWithHeaders keeps that same argument
     * order.
     */
    public void getWithHeaders(List<Header> headers, String url, final ResponseCallback callback) {
        sendGetWithHeaders(headers, url, callback);
    }

    /**
     * Passing null yields a POST with an empty form body and no extra headers.
     */
    public void postSimple(String url, final ResponseCallback callback) {
        sendPost(url, callback, null);
    }

    /**
     * Protected, so instances come only from subclasses or this package; forItem hands out the
     * subclass singletons.
     */
    protected HttpApiClient() {
    }

    /**
     * Each instance owns its own client, built once at construction with the NetworkConfig values
     * taken as seconds; the defaults give a 30 s read, 10 s write and 15 s connect timeout.
     */
    protected OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(NetworkConfig.getReadTimeout(), TimeUnit.SECONDS)//设置读取超时时间
            .writeTimeout(NetworkConfig.getWriteTimeout(), TimeUnit.SECONDS)//设置写的超时时间
            .connectTimeout(NetworkConfig.getConnectTimeout(), TimeUnit.SECONDS)//设置连接超时时间
            .build();
    /**
     * Bound to the main looper, so every callback posted by notifySuccess and notifyFailure runs
     * on the UI thread rather than OkHttp's worker thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Content type attached to putText bodies.
     */
    public final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Content type attached to putFile bodies.
     */
    private final static MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");

    /**
     * Query prefix that buildBaseUrl appends after the host; callers then append the command value
     * itself.
     */
    public static final String COMMAND_PATH = "/httpapi.asp?command=";

    /**
     * Security "https" selects OldCertHttpClient, and "https 2.0" or "https 3.0" selects
     * NewCertHttpClient. Anything else, including "http" or null, selects PlainHttpApiClient.
     * Matching ignores case, so "HTTPS" also takes the first branch.
     */
    public static HttpApiClient forItem(RequestItem request) {
        if (HttpApiClient.isSecureScheme(request.getSecurity())) {
            if (Protocols.PROTOCOL_HTTPS.equalsIgnoreCase(request.getSecurity())) {
                return OldCertHttpClient.getInstance();
            } else {
                return NewCertHttpClient.getInstance();
            }
        } else {
            return PlainHttpApiClient.getInstance();
        }
    }

    public static String buildBaseUrl(RequestItem request) {
        return (HttpApiClient.isSecureScheme(request.getSecurity()) ? "https://" : "http://") + request.getIp() + COMMAND_PATH;
    }

    /**
     * Copies a response's body, headers and status into an OkHttpResponseItem, and returns null
     * for a null response. The body is read first and fully into memory. An IOException there
     * leaves headers and code unset and stores the exception message's bytes, in the default
     * charset, as the body.
     */
    private OkHttpResponseItem readResponse(Response response) {
        if (response == null) {
            return null;
        }
        OkHttpResponseItem responseItem = new OkHttpResponseItem();
        try {
            try {
                responseItem.bytes = response.body().bytes();
                responseItem.headers = response.headers();
                responseItem.code = response.code();
            } catch (IOException ex) {
                // If the exception has no message, getBytes throws here, and the outer catch
                // returns the item with bytes still unset.
                responseItem.bytes = ex.getMessage().getBytes();

            }
        } catch (Throwable ignored) {
            // any other failure still hands back the partly filled item
        }
        return responseItem;
    }

    /**
     * Adds each pair with addHeader, so repeated names are kept as separate header values; a null
     * list adds none. No method is set, so the request is a GET.
     */
    private Request buildGetRequest(String url, List<Header> headers) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header h : headers) {
                builder.addHeader(h.name, h.value);
            }
        }
        return builder.url(url).build();
    }

    /**
     * Wraps the file in an octet-stream body; its contents are read when OkHttp writes the
     * request, not here.
     */
    private Request buildPutFileRequest(String url, List<Header> headers, File file) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header h : headers) {
                builder.addHeader(h.name, h.value);
            }
        }
        RequestBody body = RequestBody.create(OCTET_STREAM_TYPE, file);
        return builder.url(url).put(body).build();
    }

    /**
     * A DELETE with no body; headers are added the same way as in buildGetRequest.
     */
    private Request buildDeleteRequest(String url, List<Header> headers) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header h : headers) {
                builder.addHeader(h.name, h.value);
            }
        }
        return builder.url(url).delete().build();
    }

    /**
     * The list supplies form fields only, and the request carries no custom headers. A null list
     * yields the empty form body that postSimple relies on.
     */
    private Request buildFormPostRequest(String url, List<Header> formValues) {
        FormBody.Builder builder = new FormBody.Builder();
        if (formValues != null) {
            for (Header h : formValues) {
                builder.add(h.name, h.value);
            }
        }
        FormBody formBody = builder.build();
        return new Request.Builder().url(url).post(formBody).build();
    }

    /**
     * Headers go on the request and form pairs go into a form-encoded POST body; either list may
     * be null.
     */
    private Request buildPostFormRequest(String url, List<Header> headers, List<Header> form) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header h : headers) {
                builder.addHeader(h.name, h.value);
            }
        }
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (form != null) {

            for (Header f : form) {
                formBuilder.add(f.name, f.value);
            }
        }
        FormBody formBody = formBuilder.build();
        return builder.url(url).post(formBody).build();
    }

    /**
     * With a null media type, the string is encoded as UTF-8 and no Content-Type is derived from
     * the body.
     */
    private Request buildPostTextRequest(String url, List<Header> headers, String body) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header h : headers) {
                builder.addHeader(h.name, h.value);
            }
        }
        RequestBody requestBody = RequestBody.create(null, body);
        return builder.url(url).post(requestBody).build();
    }

    /**
     * Like the POST text builder, but sends PUT and labels the body with JSON_MEDIA_TYPE.
     */
    private Request buildPutTextRequest(String url, List<Header> headers, String body) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header h : headers) {
                builder.addHeader(h.name, h.value);
            }
        }
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, body);
        return builder.url(url).put(requestBody).build();
    }

    /**
     * A form-encoded PUT that matches buildPostFormRequest except for the HTTP method.
     */
    private Request buildPutFormRequest(String url, List<Header> headers, List<Header> form) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header h : headers) {
                builder.addHeader(h.name, h.value);
            }
        }
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (form != null) {

            for (Header f : form) {
                formBuilder.add(f.name, f.value);
            }
        }
        FormBody formBody = formBuilder.build();
        return builder.url(url).put(formBody).build();
    }

    /**
     * Posts to the main thread even when listener is null; the null check runs there and then
     * drops the result. Every HTTP status, 4xx and 5xx included, arrives here, so callers must
     * check the item's code.
     */
    private void notifySuccess(final ResponseCallback listener, final OkHttpResponseItem responseItem) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onSuccess(responseItem);
            }
        });
    }

    /**
     * Delivers transport errors and the exceptions from the null checks on the main thread; a null
     * listener drops them.
     */
    private void notifyFailure(final ResponseCallback listener, final Exception exception) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onFailure(exception);
            }
        });
    }

    /**
     * This pattern is shared by every asynchronous send method. Build the Request, report
     * onFailure if building or newCall yields null, otherwise enqueue. OkHttp calls back on a
     * worker thread, where readResponse drains the body before the result moves to the main
     * thread.
     */
    private void sendDeleteWithHeaders(String url, final ResponseCallback listener, List<Header> headers) {
        Request request = buildDeleteRequest(url, headers);
        if (request == null) {
            notifyFailure(listener, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(listener, new Exception("okhttp Call is nullponter"));
            return;
        }
        // onFailure fires when no response arrives, such as a connection error, timeout or
        // cancellation; onResponse fires for every HTTP response whatever its status.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = readResponse(response);
                notifySuccess(listener, responseItem);

            }
        });
    }

    /**
     * Same flow as sendDeleteWithHeaders, with a PUT file body.
     */
    private void sendPutFile(String url, final ResponseCallback listener, List<Header> headers, File file) {
        Request request = buildPutFileRequest(url, headers, file);
        if (request == null) {
            notifyFailure(listener, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(listener, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = readResponse(response);
                notifySuccess(listener, responseItem);

            }
        });
    }

    /**
     * A DELETE without custom headers; the request is built inline rather than through
     * buildDeleteRequest.
     */
    private void sendDelete(String url, final ResponseCallback listener) {
        Request request = new Request.Builder().url(url).delete().build();
        if (request == null) {
            notifyFailure(listener, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(listener, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = readResponse(response);
                notifySuccess(listener, responseItem);

            }
        });
    }

    /**
     * Same flow, with a form-encoded PUT body.
     */
    private void sendPutForm(String url, final ResponseCallback listener, List<Header> headers, List<Header> form) {
        Request request = buildPutFormRequest(url, headers, form);
        if (request == null) {
            notifyFailure(listener, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(listener, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = readResponse(response);
                notifySuccess(listener, responseItem);

            }
        });
    }

    /**
     * Same flow, with a JSON-typed PUT body.
     */
    private void sendPutText(String url, final ResponseCallback listener, List<Header> headers, String body) {
        Request request = buildPutTextRequest(url, headers, body);
        if (request == null) {
            notifyFailure(listener, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(listener, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = readResponse(response);
                notifySuccess(listener, responseItem);

            }
        });
    }


    /**
     * Same flow, with request headers and a form-encoded POST body.
     */
    private void sendPostForm(String url, final ResponseCallback listener, List<Header> headers, List<Header> formValues) {
        Request request = buildPostFormRequest(url, headers, formValues);
        if (request == null) {
            notifyFailure(listener, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(listener, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = readResponse(response);
                notifySuccess(listener, responseItem);

            }
        });
    }

    /**
     * Same flow, with an untyped text POST body.
     */
    private void sendPostText(String url, final ResponseCallback listener, List<Header> headers, String body) {
        Request request = buildPostTextRequest(url, headers, body);
        if (request == null) {
            notifyFailure(listener, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(listener, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = readResponse(response);
                notifySuccess(listener, responseItem);

            }
        });
    }

    /**
     * Runs the GET on the calling thread with execute. Every exception is printed and turned into
     * null, so null is the only failure signal. Any response that does arrive is returned,
     * whatever its status.
     */
    private OkHttpResponseItem executeGet(String url) {

        // Built outside the try, so a malformed url throws to the caller instead of returning
        // null.
        Request request = new Request.Builder().url(url).build();
        if (request == null) {
            return null;
        }
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            return readResponse(response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A plain GET without custom headers, built inline.
     */
    private void sendGet(String url, final ResponseCallback listener) {
        Request request = new Request.Builder().url(url).build();
        if (request == null) {
            notifyFailure(listener, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(listener, new Exception("okhttp call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = readResponse(response);
                notifySuccess(listener, responseItem);
            }
        });
    }

    /**
     * Same as sendGet, but with headers added by buildGetRequest.
     */
    private void sendGetWithHeaders(List<Header> headers, String url, final ResponseCallback callback) {
        Request request = buildGetRequest(url, headers);
        if (request == null) {
            notifyFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(callback, new Exception("okhttp call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = readResponse(response);
                notifySuccess(callback, responseItem);
            }
        });
    }

    /**
     * Backs both post and postSimple; the list given here is used as form values, not request
     * headers.
     */
    private void sendPost(String url, final ResponseCallback listener, List<Header> headers) {
        Request request = buildFormPostRequest(url, headers);
        if (request == null) {
            notifyFailure(listener, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(listener, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = readResponse(response);
                notifySuccess(listener, responseItem);

            }
        });
    }

    /**
     * True only for "https", "https 2.0" and "https 3.0", ignoring case. The constants sit on the
     * left, so a null scheme returns false instead of throwing.
     */
    private static boolean isSecureScheme(String scheme) {
        return (Protocols.PROTOCOL_HTTPS_3.equalsIgnoreCase(scheme) ||
                Protocols.PROTOCOL_HTTPS_2.equalsIgnoreCase(scheme) ||
                Protocols.PROTOCOL_HTTPS.equalsIgnoreCase(scheme));
    }
}
