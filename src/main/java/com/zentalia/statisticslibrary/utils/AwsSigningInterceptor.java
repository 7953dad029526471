/*
 * Signs each outgoing OkHttp request with AWS Signature Version 4. signRequest mirrors the request
 * into an AWS SDK DefaultRequest (endpoint, query parameters, method, body bytes) and lets
 * AWS4Signer sign it with the provider's current credentials. The resulting headers are then
 * copied back onto a builder of the original request. The URL may first gain a trailing slash, and
 * the same URL is used for both signing and sending.
 */
package com.zentalia.statisticslibrary.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class AwsSigningInterceptor implements Interceptor {

    @NonNull
    private final String serviceName;
    @NonNull
    private final AWS4Signer signer;
    @NonNull
    private final AWSCredentialsProvider credentialsProvider;


    public AwsSigningInterceptor(@NonNull AWSCredentialsProvider credentialsProvider,
                                 @NonNull String serviceName,
                                 @NonNull String region) {
        this.credentialsProvider = credentialsProvider;
        this.serviceName = serviceName;
        // One signer per interceptor, fixed to the service and region given here.
        this.signer = new AWS4Signer();
        this.signer.setServiceName(serviceName);
        this.signer.setRegionName(region);
    }

    @NonNull
    private Request signRequest(@NonNull Request request) throws IOException {
        final Request.Builder requestBuilder = request.newBuilder();

        final DefaultRequest<?> awsRequest = new DefaultRequest<>(serviceName);
        final HttpUrl requestUrl = applyEndpoint(requestBuilder, awsRequest, request.url());
        addQueryParameters(awsRequest, requestUrl);
        setHttpMethod(awsRequest, request.method());
        setContent(awsRequest, request.body());

        signer.sign(awsRequest, credentialsProvider.getCredentials());

        // header() replaces an existing value of the same name rather than adding a second one.
        copyHeaders(requestBuilder, awsRequest.getHeaders());

        return requestBuilder.build();
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        return chain.proceed(signRequest(chain.request()));
    }

    @NonNull
    private HttpUrl applyEndpoint(@NonNull Request.Builder requestBuilder,
                                  @NonNull DefaultRequest<?> awsRequest,
                                  @NonNull HttpUrl requestUrl) {
        requestUrl = ensureTrailingSlash(requestBuilder, requestUrl);
        awsRequest.setEndpoint(requestUrl.uri());
        return requestUrl;
    }

    private void addQueryParameters(@NonNull DefaultRequest<?> awsRequest,
                                    @NonNull HttpUrl requestUrl) {
        // OkHttp's queryParameter returns the first value for a name, so only that value is added
        // for a repeated parameter.
        final Set<String> parameterNames = requestUrl.queryParameterNames();
        for (String parameterName : parameterNames) {
            final String parameterValue = requestUrl.queryParameter(parameterName);
            awsRequest.addParameter(parameterName, parameterValue);
        }
    }

    private void setHttpMethod(@NonNull DefaultRequest<?> awsRequest, @NonNull String method) {
        // valueOf needs an exact enum name such as POST; a method with no matching constant throws
        // IllegalArgumentException.
        awsRequest.setHttpMethod(HttpMethodName.valueOf(method));
    }

    private void setContent(@NonNull DefaultRequest<?> awsRequest,
                            @Nullable RequestBody body) throws IOException {
        if (body == null) {
            return;
        }

        // Copies the body into memory so the signer can read it, while the original RequestBody is
        // still sent on the rebuilt request.
        final Buffer buffer = new Buffer();
        body.writeTo(buffer);
        final InputStream contentStream = new ByteArrayInputStream(buffer.readByteArray());
        awsRequest.setContent(contentStream);
        // Content-Length is set on the signing request so it is part of what is signed and copied
        // back.
        awsRequest.addHeader("Content-Length", String.valueOf(body.contentLength()));
        buffer.close();
    }

    private void copyHeaders(@NonNull Request.Builder requestBuilder,
                             @NonNull Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            requestBuilder.header(entry.getKey(), entry.getValue());
        }
    }

    @NonNull
    private HttpUrl ensureTrailingSlash(@NonNull Request.Builder requestBuilder,
                                        @NonNull HttpUrl requestUrl) {
        // Reads the last path segment: a path of / has segments [""] and is kept, while /put has
        // ["put"] and becomes /put/. The builder's URL is updated too, so the path that is sent
        // equals the path that was signed.
        final String lastPathSegment = requestUrl.pathSegments().get(requestUrl.pathSize() - 1);
        if (!lastPathSegment.isEmpty()) {
            requestUrl = requestUrl.newBuilder()
                    .addPathSegment("")
                    .build();
            requestBuilder.url(requestUrl);
        }

        return requestUrl;
    }
}
