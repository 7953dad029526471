/*
 * Adds request-signing headers to each call made through the client it is attached to, using an
 * HMAC-SHA256 scheme of its own. The constructor fixes the project name (URL-encoded), origin,
 * device uuid and the body text to hash. intercept calls signRequest, which stores the request's
 * method, path and host in fields and then calls buildAuthHeaders; that method builds a canonical
 * request, hashes it into a string to sign, derives a key for the UTC day through a chain of
 * HMACs, and returns date, identity, content-hash and Authorization headers. Because
 * buildAuthHeaders reads those fields, signRequest must set them for the current request first.
 */
package com.zentalia.statistics.utils;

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
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class RequestAuthInterceptor implements Interceptor {
    private final static String TAG = "ZentaLiaInterceptor";
    private String host;
    private String encodedPath;
    private String uuid;
    private String projectName;
    private String httpMethod;
    private String origin;
    /**
     * Text hashed for the content header and the canonical request; it is set once in the
     * constructor and is not read from the outgoing request.
     */
    private String body;

    /**
     * Creates a new signing interceptor.
     *
     * @param projectName provides project
     * @param origin      client platform, e.g. android
     * @param uuid        real device id
     * @param body        request content
     */
    public RequestAuthInterceptor(String projectName, String origin, String uuid, String body) {

        // Kept only if encoding throws; UTF-8 is always available, so the encoded name is used,
        // e.g. 'My App' becomes 'My+App'.
        String encodeProjectName = "unkonw";
        try {
            encodeProjectName = URLEncoder.encode(projectName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("ZentaLiaInterceptorAABB", "projectname=" + projectName);
        // The encoded form is what goes into the headers, the credential scope and key derivation.
        this.projectName = encodeProjectName;
        this.origin = origin;
        this.uuid = uuid;
        this.body = body;
    }

    @NonNull
    private Request signRequest(@NonNull Request request) throws IOException {
        Request.Builder requestBuilder = request.newBuilder();
        // Fields read by buildAuthHeaders below; encodedPath has no query string, so query
        // parameters are not covered by the signature.
        httpMethod = request.method();
        encodedPath = request.url().encodedPath();
        host = request.url().host();
        Buffer buffer = new Buffer();
        RequestBody requestBody = request.body();
        requestBody.writeTo(buffer);
        Map<String, String> headerMap = buildAuthHeaders();
        // addHeader appends, so an existing header with the same name stays alongside the new one.
        addHeaders(requestBuilder, headerMap);
        return requestBuilder.build();
    }

    private void addHeaders(@NonNull Request.Builder requestBuilder, @NonNull Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }
    }

    /**
     * Derives the day's signing key: the scheme prefix joined with the uuid is the first key, then
     * the date, origin and product are each HMACed in turn with the previous result as key, and a
     * fixed final string last. Returns null if any step throws.
     */
    private byte[] deriveSigningKey(String uuid, String dateStamp, String origin, String product) {
        final String productSecret = "zentalia_request";
        byte[] xSigningKey = null;
        try {
            byte[] kSecret;
            byte[] kDate;
            byte[] kOrigin;
            byte[] kProduct;
            String aws4Request = "LKP1" + uuid;
            kSecret = aws4Request.getBytes("UTF8");
            kDate = EventConfigUtils.hmacSha256(dateStamp, kSecret);
            kOrigin = EventConfigUtils.hmacSha256(origin, kDate);
            kProduct = EventConfigUtils.hmacSha256(product, kOrigin);
            xSigningKey = EventConfigUtils.hmacSha256(productSecret, kProduct);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xSigningKey;
    }

    /**
     * Builds the headers for the request whose method, path and host signRequest stored; each call
     * takes a fresh timestamp, so two calls give different signatures.
     */
    public Map<String, String> buildAuthHeaders() {
        final String SCHEME = "LKP1";
        final String ALGORITHM = "HMAC-SHA256";
        final String TERMINATOR = "zentalia_request";
        final String LINE_SEPARATOR = "\n";
        // UTC with ASCII digits, as the literal 'Z' says; the scope's day is the stamp's day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date currentTime = new Date(System.currentTimeMillis());
        String dateStamp = sdf.format(currentTime);
        // The first eight characters are the yyyyMMdd day, used in the credential scope and in the
        // key.
        String yyyyMMdd = dateStamp.substring(0, 8);

        // Names are lower-case and in alphabetical order, one per line, each line ending in a
        // newline. The same five names appear in the signed-headers line of the canonical request
        // and in the Authorization header, so all three must change together.
        String canonicalHeaders = "host:" + host + LINE_SEPARATOR +
                "x-zentalia-date:" + dateStamp + LINE_SEPARATOR +
                "x-zentalia-origin:" + origin + LINE_SEPARATOR +
                "x-zentalia-project:" + projectName + LINE_SEPARATOR +
                "x-zentalia-uuid:" + uuid + LINE_SEPARATOR;

        String hashedRequestPayload = EventConfigUtils.sha256Hex(body);
        // Method, path, an empty line, the header block, a blank line from that block's trailing
        // newline, the signed names, then the payload hash.
        String canonicalRequest =
                httpMethod + LINE_SEPARATOR +
                        encodedPath + LINE_SEPARATOR +
                        LINE_SEPARATOR +
                        canonicalHeaders + LINE_SEPARATOR +
                        "host;x-zentalia-date;x-zentalia-origin;x-zentalia-project;x-zentalia-uuid" + LINE_SEPARATOR +
                        hashedRequestPayload;
        Log.d(TAG, "canonical_request=" + canonicalRequest);

        // Example: 20240105/android/<project>/zentalia_request.
        String credentialScope = yyyyMMdd +
                "/" + origin +
                "/" + projectName +
                "/" + TERMINATOR;
        String stringToSign = SCHEME + "-" + ALGORITHM + LINE_SEPARATOR +
                dateStamp + LINE_SEPARATOR +
                credentialScope + LINE_SEPARATOR +
                EventConfigUtils.sha256Hex(canonicalRequest);
        Log.d(TAG, "string_to_sign=" + stringToSign);

        //get signing_key
        byte[] signingKey = deriveSigningKey(uuid, yyyyMMdd, origin, projectName);
        Log.d(TAG, "signing_key=" + signingKey);

        String signature = null;
        try {
            signature = EventConfigUtils.toHex(EventConfigUtils.hmacSha256(stringToSign, signingKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Authorization carries the scheme, the credential scope, the signed header names and the
        // hex signature.
        String auth = SCHEME + "-" + ALGORITHM
                + " Credential=zentalia/" + credentialScope + ", "
                + "SignedHeaders=host;x-zentalia-date;x-zentalia-origin;x-zentalia-project;x-zentalia-uuid, Signature=" + signature;

        // LinkedHashMap keeps insertion order, so the headers are added in the order listed.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("X-Zentalia-Date", dateStamp);
        map.put("X-Zentalia-Uuid", uuid);
        map.put("X-Zentalia-Project", projectName);
        map.put("X-Zentalia-Origin", origin);
        // Carries the same body hash that the canonical request uses.
        map.put("X-Zentalia-Content", hashedRequestPayload);
        map.put("Authorization", auth);

        Log.d(TAG, "Date=" + dateStamp);
        Log.d(TAG, "Uuid=" + uuid);
        Log.d(TAG, "Project=" + projectName);
        Log.d(TAG, "Origin=" + origin);
        Log.d(TAG, "Content=" + hashedRequestPayload);
        Log.d(TAG, "Authorization=" + auth);
        return map;
    }

    @Override
    public Response intercept( Chain chain) throws IOException {
        // Every request through this client is signed before it proceeds down the chain.
        Request signedRequest = signRequest(chain.request());
        Log.d(TAG+"AA", "signedRequest.head="+signedRequest.headers());

        return chain.proceed(signedRequest);
    }
}
