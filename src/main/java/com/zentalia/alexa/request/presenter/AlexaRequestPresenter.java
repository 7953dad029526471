/*
 * Runs the Alexa account setup for a speaker on top of the device commands in AlexaHttpBase.
 * openSplashScreen first reads the product id and client credentials from the speaker, decrypting
 * them on newer firmware, shows the splash page, and hands that account to the listener through a
 * JavaScript bridge. loginWithWebView then loads the OAuth authorization page. When the redirect
 * carries a code, it either exchanges the code for tokens and pushes them to the speaker, or sends
 * the code itself to the speaker, as AlexaConfig.isSavedEnabled selects. Each other public method
 * sends one device command; the shorter overloads pass an empty uuid.
 */
package com.zentalia.alexa.request.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.alexa.command.AlexaCommands;
import app.alexa.config.AlexaConfig;
import app.alexa.model.AlexaLoginItem;
import app.alexa.model.AlexaLoginParams;
import app.alexa.model.AlexaSessionParams;

public class AlexaRequestPresenter extends AlexaHttpBase {
    private static final String LOG_TAG = "AlexaRequestPresenter";
    /**
     * Copied into every account that parseAccount builds, so setServerUrl must be called before
     * the profile is fetched for a new value to take effect.
     */
    private String serverUrl = "https://setup.example/alexa.php";

    public AlexaRequestPresenter(Context context) {
        super(context);
    }

    /**
     * 拼装oauth授权接口url
     */
    private String buildAuthUrl(AlexaSessionParams alexaSessionParams) {
        // A null account gives a null URL, which loginWithWebView passes straight to loadUrl.
        if (alexaSessionParams == null) {
            return null;
        }

        // scope_data is an already percent-encoded JSON object holding productID and
        // deviceSerialNumber. Both values are inserted without encoding, so they must not contain
        // characters that need escaping.
        String url = String.format("https://www.amazon.com/ap/oa?client_id=%s", alexaSessionParams.clientId);
        // 拼装scope
        url += "&scope=alexa%3Aall";
        // 拼装scope_data
        url += "&scope_data=%7B%22" + "alexa%3Aall" + "%22%3A%7B%22productID%22%3A%22";
        url += alexaSessionParams.productId;
        url += "%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22";
        url += alexaSessionParams.deviceSerialNumber;
        url += "%22%7D%7D%7D";
        // 拼装返回类型
        url += "&response_type=code";
        // 拼装接收code的重定向接口
        url += "&redirect_uri=";
        try {
            url += URLDecoder.decode(alexaSessionParams.serverUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return url;
    }

    /**
     * 解码
     */
    private String decryptAes(String str, String key) {

        // Decodes the Base64 text, then decrypts it with AES/CBC, using the key string's bytes as
        // the key. With NoPadding, input that is not a whole number of 16-byte blocks fails and
        // gives null, and any filler bytes in the last block stay in the returned string. Any
        // exception gives null.
        try {
            byte[] encrypted = Base64.decode(str.getBytes(), Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
            // The IV is one block of zero bytes, its length taken from the cipher's block size.
            AlgorithmParameterSpec params = new IvParameterSpec(new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.DECRYPT_MODE, keyspec, params);
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通过code获取token
     */
    private void requestTokenByCode(AlexaSessionParams alexaSessionParams, String accessCode, TokenCallback callback) {
        // Posts an authorization_code grant with the client id and secret from the device profile.
        // If decoding serverUrl fails, redirect_uri is left out of the form.
        String url = "https://api.amazon.com/auth/o2/token";
        // A new client with default TLS settings is used here rather than the device client from
        // AlexaHttpBase.
        OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Host", "api.amazon.com");
        requestBuilder.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("grant_type", "authorization_code");
        formBodyBuilder.add("code", accessCode);
        formBodyBuilder.add("client_id", alexaSessionParams.clientId);
        formBodyBuilder.add("client_secret", alexaSessionParams.clientSecret);
        try {
            formBodyBuilder.add("redirect_uri", URLDecoder.decode(alexaSessionParams.serverUrl, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        FormBody body = formBodyBuilder.build();
        Request request = requestBuilder.url(url).post(body).build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(LOG_TAG, "getAmazonAlexaTokenByCode onFailure: " + e.getLocalizedMessage());
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error body is also parsed. A JSON error such as {"error":"invalid_grant"}
                // gives a non-null item with empty fields, so only isSuccessful sends that case to
                // onError.
                String resp = new String(response.body().bytes());
                // the response holds the tokens, so only the status is logged
                Log.i(LOG_TAG, "getAmazonAlexaTokenByCode onResponse: " + response.code());
                if (callback != null) {
                    AlexaLoginItem alexaLoginItem = parseToken(resp);
                    if (response.isSuccessful() && alexaLoginItem != null) {
                        callback.onToken(alexaLoginItem);
                    } else {
                        callback.onError(new IOException("token request failed: " + response.code()));
                    }
                }
            }
        });
    }

    /**
     * 通过code完成登入
     */
    private void loginWithCode(String uuid, String ip, AlexaSessionParams alexaSessionParams, String accessCode, IAlexaLogin alexaLogin) {
        // On success the tokens go straight to the speaker through loginWithToken; on error the
        // original exception is replaced by a generic one.
        requestTokenByCode(alexaSessionParams, accessCode, new TokenCallback() {
            @Override
            public void onToken(AlexaLoginItem alexaLoginItem) {
                loginWithToken(uuid, ip, alexaLoginItem, alexaLogin);
            }

            @Override
            public void onError(Exception e) {
                if (alexaLogin != null) {
                    alexaLogin.onFailed(new Exception("get token by code failed"));
                }
            }
        });
    }

    /**
     * 通过token完成登入
     */
    private void loginWithToken(String uuid, String ip, AlexaLoginItem alexaLoginItem, IAlexaLogin alexaLogin) {
        // onSuccess here means only that the device answered, because sendRequest does not check
        // the HTTP status.
        saveTokenFor(uuid, ip, alexaLoginItem, new IAlexaPresenter() {
            @Override
            public void onSuccess(String result) {
                if (alexaLogin != null) {
                    alexaLogin.onSuccess();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (alexaLogin != null) {
                    alexaLogin.onFailed(new Exception("set token failed"));
                }
            }
        });
    }

    private void fetchProfile(String uuid, String statusUUID, String ip, IAlexaProfile iAlexaProfile) {
        // Empty ids throw on the caller's thread before any request is sent; later failures arrive
        // through iAlexaProfile.
        if (TextUtils.isEmpty(uuid)) {
            throw new IllegalArgumentException("uuid can not be empty!");
        }
        if (TextUtils.isEmpty(statusUUID)) {
            throw new IllegalArgumentException("statusUUID can not be empty!");
        }
        sendRequest(uuid, ip, AlexaCommands.getDevInfoCommand(), new IAlexaPresenter() {
            @Override
            public void onSuccess(String result) {
                // the first 16 characters of statusUUID are the AES key
                String key = statusUUID.substring(0, 16);
                // substring throws if statusUUID has fewer than 16 characters, on the OkHttp
                // thread. A failed decryption gives null, which parseAccount turns into the
                // failure branch.
                String rs = decryptAes(result, key);
                if (iAlexaProfile != null) {
                    AlexaSessionParams account = parseAccount(rs, uuid);
                    if (account != null) {
                        iAlexaProfile.onSuccess(account);
                    } else {
                        iAlexaProfile.onFailure(new Exception("profile could not be read"));
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (iAlexaProfile != null) {
                    iAlexaProfile.onFailure(e);
                }
            }
        });
    }

    /**
     * 设置set code
     */
    private void loginWithSetCode(String uuid, String ip, String accessCode, String server, IAlexaLogin alexaLogin) {
        // Sends the raw authorization code and the redirect server to the speaker instead of
        // exchanging the code in the app.
        setTokenParams(uuid, ip, accessCode, server, new IAlexaPresenter() {
            @Override
            public void onSuccess(String result) {
                if (alexaLogin != null) {
                    alexaLogin.onSuccess();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (alexaLogin != null) {
                    alexaLogin.onFailed(new Exception("setCode failed"));
                }
            }
        });
    }

    private void fetchProfileByVersion(String uuid, String statusUUID, String ip, String alexaVer, IAlexaProfile iAlexaProfile) {
        // An empty statusUUID also gets the "uuid" message.
        if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(statusUUID)) {
            throw new IllegalArgumentException("uuid can not be empty!");
        }
        if (TextUtils.isEmpty(ip)) {
            throw new IllegalArgumentException("IP can not be empty!");
        }
        if (TextUtils.isEmpty(alexaVer)) {
            throw new IllegalArgumentException("alexa ver can not be empty!");
        }
        int verNum = 0;
        try {
            // Text that is not a number, such as "v2", is reported through onFailure rather than
            // thrown.
            verNum = Integer.parseInt(alexaVer);
        } catch (Exception e) {
            if (iAlexaProfile != null) {
                iAlexaProfile.onFailure(e);
            }
            return;
        }
        // A version number at or above the threshold uses the encrypted device-info command, while
        // a lower one, such as 20180603, reads plain JSON from the profile command.
        if (verNum >= 20180604) {
            fetchProfile(uuid, statusUUID, ip, iAlexaProfile);
            return;
        }
        sendRequest(uuid, ip, AlexaCommands.getProfileCommand(), new IAlexaPresenter() {
            @Override
            public void onSuccess(String result) {
                if (iAlexaProfile != null) {
                    AlexaSessionParams account = parseAccount(result, uuid);
                    if (account != null) {
                        iAlexaProfile.onSuccess(account);
                    } else {
                        iAlexaProfile.onFailure(new Exception("profile could not be read"));
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (iAlexaProfile != null) {
                    iAlexaProfile.onFailure(e);
                }
            }
        });
    }

    /**
     * @param str 待解析的json字符串，示例为：
     * {
     *      "name":"<product-id>",
     *      "client_id":"<client-id>",
     *      "client_secret":"<client-secret>"
     * },
     * @return 返回AlexaSessionParams对象
     */
    private AlexaSessionParams parseAccount(String str, String deviceSerialNumber) {
        // Null, empty or malformed JSON gives null. Missing keys become empty strings, not null,
        // so the URL builders never see null for them.
        if (str == null || str.length() == 0) {
            return null;
        }
        AlexaSessionParams item = new AlexaSessionParams();
        try {
            JSONObject jsonObject = new JSONObject(str);
            if (jsonObject.has("name")) {
                item.productId = jsonObject.getString("name");
            } else {
                item.productId = "";
            }
            if (jsonObject.has("client_id")) {
                item.clientId = jsonObject.getString("client_id");
            } else {
                item.clientId = "";
            }
            if (jsonObject.has("client_secret")) {
                item.clientSecret = jsonObject.getString("client_secret");
            } else {
                item.clientSecret = "";
            }
            // The serial number is the uuid the caller passed; openSplashScreen passes the UPnP
            // uuid.
            item.deviceSerialNumber = deviceSerialNumber;
            item.serverUrl = serverUrl;
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * @param str 待解析的json字符串，示例如下：
     *{
     *      "access_token":"<access-token>",
     *      "refresh_token":"<refresh-token>",
     *      "token_type":"bearer",
     *      "expires_in":"3600"
     *  }
     * @return 返回AlexaLoginItem对象
     */
    private AlexaLoginItem parseToken(String str) {
        // Null, empty or malformed JSON gives null, and missing keys become empty strings. A
        // numeric expires_in such as 3600 is read as the text "3600".
        if (str == null || str.length() == 0) {
            return null;
        }
        AlexaLoginItem item = new AlexaLoginItem();
        try {
            JSONObject jsonObject = new JSONObject(str);
            if (jsonObject.has("access_token")) {
                item.accessToken = jsonObject.getString("access_token");
            } else {
                item.accessToken = "";
            }
            if (jsonObject.has("refresh_token")) {
                item.refreshToken = jsonObject.getString("refresh_token");
            } else {
                item.refreshToken = "";
            }
            if (jsonObject.has("token_type")) {
                item.tokenType = jsonObject.getString("token_type");
            } else {
                item.tokenType = "";
            }
            if (jsonObject.has("expires_in")) {
                item.expiresIn = jsonObject.getString("expires_in");
            } else {
                item.expiresIn = "";
            }
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private String buildSplashUrl(AlexaSessionParams account) {
        // Unlike buildAuthUrl, the alexa:all key keeps raw colons here, and no value is encoded.
        return "https://alexa-voice-service-setup.amazon.com/splash-screen"
                + "?client_id=" + account.clientId
                + "&scope_data=%7B%22alexa:all%22:%7B%22productID%22%3A%22"
                + account.productId
                + "%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22"
                + account.deviceSerialNumber + "%22%7D%7D%7D";
    }

    /**
     * Exposed to the splash page's JavaScript as AlexaSplashScreen. The string argument from the
     * page is ignored; the listener gets the account that was fetched before the page loaded.
     */
    private class SplashJsBridge {

        private IAlexaSplashListener listener;
        private AlexaSessionParams account;

        private SplashJsBridge(AlexaSessionParams account, IAlexaSplashListener listener) {
            this.listener = listener;
            this.account = account;
        }

        @JavascriptInterface
        public void setUpAlexa(String str) {
            if (listener != null) {
                listener.setUpAlexa(account);
            }
        }

        @JavascriptInterface
        public void skipAlexa(String str) {
            if (listener != null) {
                listener.skipAlexa();
            }
        }
    }

    public void finishSetup(AlexaConfig config) {

        // A null config is ignored; otherwise its apply call does the work.
        if (config == null) {
            return;
        }
        config.apply();
    }

    /**
     * Open Alexa splash screen, this method is an async action which gets some necessary inforamtion
     * from device at first, then open splash screen, call the callback function whether success or
     * failure.
     *
     * @param splashListener Callback for action listen
     */

    public void openSplashScreen(AlexaLoginParams alexaLoginParams, final WebView webView, final IAlexaSplashListener splashListener) {
        // A null WebView throws at once, before any device request.
        if (webView == null) {
            throw new IllegalArgumentException("WebView can not be null!");
        }
        // The UPnP uuid serves as the serial number, while getUuid supplies statusUUID, whose
        // first 16 characters are the decryption key.
        fetchProfileByVersion(alexaLoginParams.getUpnpUuid(), alexaLoginParams.getUuid(), alexaLoginParams.getIp(), alexaLoginParams.getAlexaVer(),
                new IAlexaProfile() {
                    @Override
                    public void onSuccess(AlexaSessionParams account) {
                        webView.setWebViewClient(new WebViewClient());
                        WebSettings webSettings = webView.getSettings();
                        webSettings.setJavaScriptEnabled(true);
                        // Registered before loadUrl below, because an added JavaScript interface
                        // only becomes visible to pages loaded after it is added.
                        webView.addJavascriptInterface(new SplashJsBridge(account, splashListener),
                                "AlexaSplashScreen");

                        webView.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onProgressChanged(WebView view, int newProgress) {
                                if (splashListener != null) {
                                    splashListener.onProgressChanged(view, newProgress);
                                }
                            }
                        });
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onReceivedError(WebView view,
                                                        WebResourceRequest request, WebResourceError error) {
                                super.onReceivedError(view, request, error);
                                if (splashListener != null) {
                                    splashListener.onReceivedError(view, request, error);
                                }
                            }
                        });
                        String splashUrl = buildSplashUrl(account);
                        // Runs inside the profile callback, so the page is loaded only after the
                        // account is known.
                        webView.loadUrl(splashUrl);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (splashListener != null) {
                            splashListener.onFailure(e);
                        }
                    }
                });
    }

    public void setServerUrl(String url) {
        // Affects only accounts parsed after this call.
        serverUrl = url;
    }

    /**
     * To save amazon alexa token to device.
     *
     * @param loginItem  To get the access token & refresh token
      * @param callback Callback for action listen
     */
    public void saveToken(String ip, AlexaLoginItem loginItem, final IAlexaPresenter callback) {
        // Same request as saveTokenFor, since sendRequest ignores the uuid.
        saveTokenFor("", ip, loginItem, callback);
    }

    public void getLanguage(String ip, final IAlexaPresenter presenter) {
        getLanguage("", ip, presenter);
    }

    /**
     * Initiate Alexa oauth 2.0 webview. This method will initialize and render a webview in your
     * page, so you must pass a webview object to this method, then call this method in your
     * Fragment or Activity.
     *
     * @param ip    The ip address of device which you want to set amazon alexa token.
     * @param alexaSessionParams        The params to initialize webview.
     */
    public void loginWithWebView(final String uuid, final String ip, WebView webView, final AlexaSessionParams alexaSessionParams, final IAlexaLogin alexaLogin) {
        // A null WebView is reported through onFailed rather than thrown, unlike openSplashScreen.
        if (webView == null) {
            if (alexaLogin != null) {
                alexaLogin.onFailed(new Exception("WebView is null"));
            }
            return;
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 开启dom storage API功能
        webSettings.setDomStorageEnabled(true);
        // 最常用的方法设置webview可以缩放
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        // 设置出现缩放工具
        webSettings.setBuiltInZoomControls(true);
        // 获得焦点
        webView.requestFocus();
        webView.setWebViewClient(new WebViewClient() {
            String codeKey = "code";
            String accessDenied = "&error=access_denied";
            String scopeKey = "scope";

            // 页面完成
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            // 页面加载开始
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // 页面发生错误
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // 防止加载网页时调起系统浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains(codeKey + "=") && url.contains("&" + scopeKey + "=")) {
                    Uri uri = Uri.parse(url);
                    Set<String> names = uri.getQueryParameterNames();

                    for (String name : names) {
                        if (name.equals(codeKey)) {
                            String code = uri.getQueryParameter(codeKey);
                            // True exchanges the code in the app and saves the tokens on the
                            // speaker; false hands the code to the speaker.
                            boolean useTokenSetCodeMode = AlexaConfig.isSavedEnabled();
                            if (useTokenSetCodeMode) {
                                loginWithCode(uuid, ip, alexaSessionParams, code, alexaLogin);
                            } else {
                                loginWithSetCode(uuid, ip, code, alexaSessionParams.serverUrl, alexaLogin);
                            }
                            return true;
                        }
                    }
                } else if (url.contains(accessDenied)) {
                    if (alexaLogin != null) {
                        alexaLogin.onUserCanceled();
                    }
                    return true;
                }
                // Any other URL falls back to default handling, so the WebView loads it itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // The page loads only after the client above is installed, so the first redirect is
        // already intercepted.
        String url = buildAuthUrl(alexaSessionParams);
        webView.loadUrl(url);
    }

    /**
     * Set accessToken and refreshToken
     *
     *
     * @param loginItem alexaLoginItem
     * @param callback @Callback for actions listen
     */
    public void saveTokenFor(String uuid, String ip, AlexaLoginItem loginItem,
            final IAlexaPresenter callback) {
        // Only the access and refresh tokens are sent; the token type and expiry are not used.
        sendRequest(uuid, ip, AlexaCommands.setAccessTokenCommand(loginItem.accessToken, loginItem.refreshToken), callback);
    }

    public void getLanguage(String uuid, String ip, IAlexaPresenter presenterCallback) {
        sendRequest(uuid, ip, AlexaCommands.getLanguageCommand(), presenterCallback);
    }

    /**
     * Set tokenParams for the speaker.
     *
     * @param ip
     *            The ip address of device.
     * @param tokenParams
     *            The tokenParams to send to the device.
     * @param callback
     *            Callback for action listen.
     */
    public void setTokenParams(String uuid, String ip, String tokenParams, String server, IAlexaPresenter callback) {
        sendRequest(uuid, ip, AlexaCommands.setTokenParamsCommand(tokenParams, server), callback);
    }

    public void getAsrStatus(String uuid, String ip, IAlexaPresenter presenterCallback) {
        sendRequest(uuid, ip, AlexaCommands.getAsrStatusCommand(), presenterCallback);
    }

    /**
     * Overloads without a uuid pass an empty string; because sendRequest leaves uuid out of the
     * URL, they send the same request as the full forms.
     */
    public void setTokenParams(String ip, String tokenParams, String server, IAlexaPresenter callback) {
        setTokenParams("", ip, tokenParams, server, callback);
    }

    public void getAsrStatus(String ip, IAlexaPresenter presenterCallback) {
        getAsrStatus("", ip, presenterCallback);
    }

    public void queryStatus(String ip, IAlexaPresenter presenterCallback) {
        queryStatus("", ip, presenterCallback);
    }

    /**
     * Query current amazon alexa status.
     *
     * @param ip
     *            The ip of device.
     */
    public void queryStatus(String uuid, String ip, IAlexaPresenter callback) {
        // The status reply is passed to the callback as raw text, without parsing.
        sendRequest(uuid, ip, AlexaCommands.loginStatusCommand(), callback);
    }

    public void setLanguage(String uuid, String ip, String language, IAlexaPresenter presenterCallback) {
        sendRequest(uuid, ip, AlexaCommands.setLanguageCommand(language), presenterCallback);
    }

    public void logOut(String ip, IAlexaPresenter presenterCallback) {
        logOut("", ip, presenterCallback);
    }

    public void setLanguage(String ip, String language, IAlexaPresenter presenterCallback) {
        setLanguage("", ip, language, presenterCallback);
    }

    public void setPrompt(String uuid, String ip, String state, IAlexaPresenter presenterCallback) {
        sendRequest(uuid, ip, AlexaCommands.setPromptCommand(state), presenterCallback);
    }

    public void setPrompt(String ip, String state, IAlexaPresenter presenterCallback) {
        setPrompt("", ip, state, presenterCallback);
    }

    /**
     * @param ip
     *            The ip of device.
     */
    public void logOut(String uuid, String ip, IAlexaPresenter callback) {
        sendRequest(uuid, ip, AlexaCommands.logOutCommand(), callback);
    }
}
