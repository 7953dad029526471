/*
 * Sends HTTPS GET commands to a device's httpapi.asp endpoint at a caller-given IP and parses the
 * replies. The object initializer configures RxHttp once with an OkHttp client that carries the
 * client-certificate socket factory, and every request method uses that client. All methods but
 * resetAuth return Observables; resetAuth suspends until the reply arrives. isTokenRefreshing
 * chains getCblStatus through CblStateMapper and then TokenRefreshCheck.
 */
package com.galsaza.harmanbar.request

import com.blankj.utilcode.util.ConvertUtils
import com.readystatesoftware.chuck.ChuckInterceptor
import com.galsaza.harmanbar.model.ApListResult
import com.galsaza.harmanbar.request.response.CBLStatusBean
import com.galsaza.harmanbar.request.ssl.SslContextFactory
import com.galsaza.harmanbar.utils.AppUtil
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import rxhttp.wrapper.ssl.X509TrustManagerImpl
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.await

object DeviceRequest {

    /**
     * Both limits are 16 seconds, and createHttpClient also uses READ_TIMEOUT_SECONDS as the write
     * timeout.
     */
    private const val CONNECT_TIMEOUT_SECONDS = 16L
    private const val READ_TIMEOUT_SECONDS = 16L

    /**
     * Runs once, when DeviceRequest is first accessed, so RxHttp is set up before any method below
     * builds a request; AppUtil.getContext() must already return a context by then.
     */
    init {
        RxHttp.init(createHttpClient())
        RxHttp.setDebug(false)
        RxHttp.setOnParamAssembly(IdentityParamFunction)
    }

    private fun createHttpClient(): OkHttpClient {
        // The same trust manager goes into the socket factory and into OkHttp's sslSocketFactory
        // call, so both judge server certificates alike.
        val trustManager = X509TrustManagerImpl()
        val sslSocketFactory = SslContextFactory.createFromAssetKeystore(trustManager)

        return OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .sslSocketFactory(sslSocketFactory, trustManager)
            .hostnameVerifier(AcceptAllHostnameVerifier)
            .addInterceptor(ChuckInterceptor(AppUtil.getContext()))
            .build()
    }

    /**
     * Get the AP list.
     * (wlanGetApListEx)
     */
    fun getApList(ip: String): Observable<ApListResult> =
        RxHttp.get("https://$ip/httpapi.asp?command=wlanGetApListEx").asClass(ApListResult::class.java)

    /**
     * Query Alexa CBL state.
     * (alexaCBLStatus)
     */
    fun getCblStatus(ip: String): Observable<CBLStatusBean> =
        RxHttp.get("https://$ip/httpapi.asp?command=alexaCBLStatus").asClass(CBLStatusBean::class.java)

    /**
     * Whether the Alexa token is refreshing.
     */
    fun isTokenRefreshing(ip: String): Observable<Boolean> =
        getCblStatus(ip)
            .map(CblStateMapper)
            .map(TokenRefreshCheck)

    /**
     * Connect to AP.
     * (wlanConnectApEx)
     *
     * For an AP with encry NONE the password is not sent.
     *
     * @param ip device IP
     * @param pwd Wi-Fi password
     * @param item selected AP item
     * @return result string
     */
    fun connectAp(ip: String, pwd: String, item: ApListResult.ApList): Observable<String> {
        // The match is case-sensitive, so only the exact text NONE takes this branch, which
        // ignores item.auth and pwd and sends auth=OPEN with an empty pwd.
        val request = if (item.encry == "NONE") {
            "ssid=${item.ssid}&ch=${item.channel}&auth=OPEN&encry=${item.encry}&pwd=&chext=1"
        } else {
            // The password is sent as hex of its UTF-8 bytes, in both pwd and npwd; for example
            // "ab" gives bytes 0x61 0x62 and the text 6162.
            val encodePwd = ConvertUtils.bytes2HexString(pwd.toByteArray())
            "ssid=${item.ssid}&ch=${item.channel}&auth=${item.auth}&encry=${item.encry}&pwd=$encodePwd&chext=1&npwd=$encodePwd"
        }

        // The field string follows the command, so ssid Home, channel 6 and encry NONE yield
        // command=wlanConnectApEx&ssid=Home&ch=6&auth=OPEN&encry=NONE&pwd=&chext=1; the fields are
        // inserted as they stand, without encoding.
        return RxHttp.get("https://$ip/httpapi.asp?command=wlanConnectApEx&$request")
            .asClass(String::class.java)
    }

    /**
     * Query Alexa language.
     * (alexaGetLanguage)
     */
    fun getLanguage(ip: String): Observable<String> =
        RxHttp.get("https://$ip/httpapi.asp?command=alexaGetLanguage").asString()

    /**
     * Set Alexa language.
     * (alexaSetLanguage)
     */
    fun setLanguage(ip: String, language: String): Observable<String> =
        RxHttp.get("https://$ip/httpapi.asp?command=alexaSetLanguage:$language").asString()

    /**
     * Reset Alexa authorization.
     * (alexaResetAuth)
     */
    suspend fun resetAuth(ip: String): String =
        RxHttp.get("https://$ip/httpapi.asp?command=alexaResetAuth")
            .asString()
            .await()
}
