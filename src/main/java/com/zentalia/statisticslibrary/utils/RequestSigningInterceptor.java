/*
 * OkHttp interceptor that adds HMAC-SHA256 signature headers to each outgoing request. intercept
 * passes the request to signRequest, which stores its method, path and host in fields and then
 * calls buildSignedHeaders. That method hashes a canonical request built from those fields and the
 * constructor values, derives a signing key through a chain of HMACs, and returns the headers that
 * go onto a copy of the request. buildSignedHeaders reads the fields set by signRequest, so it
 * must run after them for the same request; signRequest is synchronized so that concurrent
 * requests do not mix their values.
 */
package com.zentalia.statisticslibrary.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class RequestSigningInterceptor implements Interceptor {

    /**
     * Project name URL-encoded as UTF-8; it appears in a header, the credential scope and the key
     * derivation.
     */
    private String project;
    private String origin;
    private String uuid;
    /**
     * path, host and method are per-request values, overwritten on each signRequest call.
     */
    private String path;
    private String host;
    private String method;
    /**
     * Hashed with SHA-256 to give the payload hash for every request this instance signs, whatever
     * body the request actually carries.
     */
    private String content;

    public RequestSigningInterceptor(String projectname, String origin, String uuid, String content) {
        // Fallback that is kept only if encoding throws.
        String temp = "unkonw";
        try {
            temp = URLEncoder.encode(projectname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("ZentaLiaInterceptorAABB", "projectname=" + projectname);
        this.project = temp;
        this.origin = origin;
        this.uuid = uuid;
        this.content = content;
    }


    private synchronized Request signRequest(@NonNull Request request) throws IOException {
        Request.Builder builder = request.newBuilder();

        method = request.method();
        path = request.url().encodedPath();
        host = request.url().host();

        // 请求体写入缓冲区，签名内容不取自请求体
        RequestBody body = request.body();
        Buffer buffer = new Buffer();
        // Requires a non-null request body, as on a POST; the copied bytes are not read
        // afterwards.
        body.writeTo(buffer);

        //Build signed headers
        Map<String, String> signedHeaders = buildSignedHeaders();
        // addHeader appends, so any header of the same name already on the request stays alongside
        // the new one.
        addHeaders(builder, signedHeaders);
        return builder.build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request signedRequest = signRequest(request);
        Log.d("ZentaLiaInterceptorAA", "signedRequest.head=" + signedRequest.headers().names());
        return chain.proceed(signedRequest);
    }

    /**
     * 按加签规则进行签名
     *
     * @return 签名所需的请求头
     */
    public Map<String, String> buildSignedHeaders() {
        // Both stamps come from the same instant and time zone: hmacTime has the form
        // yyyyMMdd'T'HHmmss'Z', and date matches its first eight characters.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
        Date now = new Date(System.currentTimeMillis());
        String hmacTime = sdf.format(now);
        String date = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(now);

        // Header names are lowercase and in alphabetical order. signedHeaders below lists exactly
        // these names in the same order, so changing one without the other makes the two disagree.
        String canonicalHeaders =
                "host:" + host + "\n"
                        + "x-zentalia-date:" + hmacTime + "\n"
                        + "x-zentalia-origin:" + origin + "\n"
                        + "x-zentalia-project:" + project + "\n"
                        + "x-zentalia-uuid:" + uuid + "\n";
        String signedHeaders = "host;x-zentalia-date;x-zentalia-origin;x-zentalia-project;x-zentalia-uuid";

        String hashedRequestPayload = StatisticsUtils.sha256(content);

        // Layout is the method, the path, an empty line, the header block, a blank line, the
        // signed header list and the payload hash, for example
        // "POST\n/api\n\nhost:...\n...\n\nhost;...\n<hash>".
        String canonicalRequest = method + "\n" + path + "\n\n" + canonicalHeaders + "\n"
                + signedHeaders + "\n" + hashedRequestPayload;

        // Credential Scope.
        String scope = date + "/" + origin
                + "/" + project + "/zentalia_request";
        // signing string.
        String stringToSign = "LKP1-HMAC-SHA256"
                + "\n" + hmacTime
                + "\n" + scope
                + "\n" + StatisticsUtils.sha256(canonicalRequest);
        // The uuid serves as the secret of the key derivation, while origin and project fill the
        // region and service slots.
        byte[] signingKey = deriveSigningKey(uuid, date, origin, project);

        String signature = null;
        try {
            // If any step throws, signature stays null, and the header then carries the literal
            // text "Signature=null".
            signature = StatisticsUtils.toHex(StatisticsUtils.hmacSha256(stringToSign, signingKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String authHeaderValue =
                "LKP1-HMAC-SHA256 Credential=zentalia/" + scope + ", "
                        + "SignedHeaders=" + signedHeaders + ", "
                        + "Signature=" + signature;
        // LinkedHashMap keeps insertion order, so the headers are added to the request in exactly
        // this order.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Zentalia-Date", hmacTime);
        headers.put("X-Zentalia-Uuid", uuid);
        headers.put("X-Zentalia-Project", project);
        headers.put("X-Zentalia-Origin", origin);
        headers.put("X-Zentalia-Content", hashedRequestPayload);
        headers.put("Authorization", authHeaderValue);

        return headers;
    }


    /**
     * Four HMAC steps, each keyed with the previous result: "LKP1" plus the secret keys the date,
     * and the chain continues through the region, the service name and the fixed
     * "zentalia_request" label. Any exception returns null.
     */
    private byte[] deriveSigningKey(String secret, String date, String region, String serviceName) {
        try {
            byte[] kDate = StatisticsUtils.hmacSha256(date, ("LKP1" + secret).getBytes("UTF8"));

            byte[] kRegion = StatisticsUtils.hmacSha256(region, kDate);
            byte[] kService = StatisticsUtils.hmacSha256(serviceName, kRegion);
            byte[] kSigning = StatisticsUtils.hmacSha256("zentalia_request", kService);

            return kSigning;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void addHeaders(@NonNull Request.Builder builder, @NonNull Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
    }
}
