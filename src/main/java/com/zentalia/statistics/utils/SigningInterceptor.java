/*
 * Signs each outgoing OkHttp request with the AWS SDK's AWS4Signer. signRequest copies the request
 * into an SDK DefaultRequest (endpoint, query parameters, method, body), lets the signer add its
 * headers using credentials fetched for that request, then copies those headers back and replaces
 * any OkHttp header with the same name. The URL gets a trailing slash first, and the request that
 * is sent carries that same URL, so the signed path and the sent path agree.
 */
package com.zentalia.statistics.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class SigningInterceptor implements Interceptor {
    @NonNull
    private final AWS4Signer signer;
    @NonNull
    private final AWSCredentialsProvider credentialsProvider;
    @NonNull
    private final String serviceName;

    /**
     * Creates a new signing interceptor.
     *
     * @param credentialsProvider provides long or short-term AWS credentials
     * @param serviceName         AWS service name e.g. execute-api
     * @param region              AWS region name e.g. us-east-1
     */
    public SigningInterceptor(@NonNull AWSCredentialsProvider credentialsProvider, @NonNull String serviceName, @NonNull String region) {
        this.credentialsProvider = credentialsProvider;
        this.serviceName = serviceName;
        // One signer per interceptor, fixed to the service and region given here.
        signer = new AWS4Signer();
        signer.setServiceName(serviceName);
        signer.setRegionName(region);
    }

    private void setHttpMethod(@NonNull DefaultRequest awsRequest, @NonNull String httpMethodName) {
        // valueOf throws IllegalArgumentException for any method name that HttpMethodName has no
        // constant for.
        awsRequest.setHttpMethod(HttpMethodName.valueOf(httpMethodName));
    }

    private void copyQueryParams(@NonNull DefaultRequest awsRequest, @NonNull HttpUrl url) {
        for (String param : url.queryParameterNames()) {
            // queryParameter returns the first value, so only one value of a repeated parameter is
            // copied.
            awsRequest.addParameter(param, url.queryParameter(param));
        }
    }

    @NonNull
    private HttpUrl applyEndpoint(@NonNull Request.Builder requestBuilder, @NonNull DefaultRequest awsRequest, @NonNull HttpUrl url) {
        // The slash is added before the endpoint is set, so the signer sees the same URL that is
        // sent.
        url = ensureTrailingSlash(requestBuilder, url);
        awsRequest.setEndpoint(url.uri());
        return url;
    }

    @NonNull
    private HttpUrl ensureTrailingSlash(@NonNull Request.Builder requestBuilder, @NonNull HttpUrl url) {
        List<String> pathSegments = url.pathSegments();
        // An OkHttp URL always has at least one path segment, so the index is valid; e.g. path
        // /a/b becomes /a/b/, while / is left unchanged.
        String lastPathSegment = pathSegments.get(url.pathSize() - 1);

        if (!lastPathSegment.isEmpty()) {
            url = url.newBuilder().addPathSegment("").build();
            // Updates the outgoing request too, keeping the sent URL equal to the signed one.
            requestBuilder.url(url);
        }

        return url;
    }

    private void copyBody(@NonNull DefaultRequest awsRequest, @Nullable RequestBody body) throws IOException {
        if (body == null) {
            return;
        }

        // The body is copied out as bytes for the signer to hash; the OkHttp body stays in the
        // request and is written again when sent.
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        awsRequest.setContent(new ByteArrayInputStream(buffer.readByteArray()));
        awsRequest.addHeader("Content-Length", String.valueOf(body.contentLength()));
        buffer.close();
    }

    private void copyHeaders(@NonNull Request.Builder requestBuilder, @NonNull Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // header() replaces any existing value, so the signer's headers win over earlier ones
            // with the same name.
            requestBuilder.header(header.getKey(), header.getValue());
        }
    }

    @NonNull
    private Request signRequest(@NonNull Request request) throws IOException {
        Request.Builder requestBuilder = request.newBuilder();
        DefaultRequest awsRequest = new DefaultRequest<>(serviceName);
        HttpUrl url = applyEndpoint(requestBuilder, awsRequest, request.url());
        copyQueryParams(awsRequest, url);
        setHttpMethod(awsRequest, request.method());
        copyBody(awsRequest, request.body());

        // Credentials are requested on every call, so a provider that returns new keys takes
        // effect at once.
        signer.sign(awsRequest, credentialsProvider.getCredentials());

        copyHeaders(requestBuilder, awsRequest.getHeaders());

        return requestBuilder.build();
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request signedRequest = signRequest(chain.request());

        return chain.proceed(signedRequest);
    }
}
