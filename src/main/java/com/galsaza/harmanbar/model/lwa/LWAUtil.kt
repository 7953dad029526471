/*
 * Runs Login with Amazon authorization for a device and for the app's own profile.
 * deviceAlexaLogin reads a code verifier and passes an AuthorizeListener to the shared
 * RequestContext. It then calls authorize with an authorization-code request that carries the S256
 * challenge of that verifier. A returned code, with the redirect URI, client id and the same
 * verifier, is sent to the device via AlexaRequest.setAuthCode, and the device's reply picks
 * onSuccess or onFail. The other methods request, read and clear the app's own login with three
 * ProfileScope scopes.
 */
package com.galsaza.harmanbar.model.lwa

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.Listener
import com.amazon.identity.auth.device.api.authorization.AuthCancellation
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult
import com.amazon.identity.auth.device.api.authorization.ProfileScope
import com.amazon.identity.auth.device.api.authorization.Scope
import com.amazon.identity.auth.device.api.authorization.ScopeFactory
import com.amazon.identity.auth.device.api.workflow.RequestContext
import com.android.wiimu.model.DeviceItem
import com.galsaza.harmanbar.model.alexa.AlexaRequest
import com.galsaza.harmanbar.model.alexa.AuthCodeBean
import com.galsaza.harmanbar.model.alexa.GeneralCallback
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException

class LWAUtil private constructor(private val mContext: Context) {

    private val TAG = LWAUtil::class.java.simpleName
    /**
     * Built once per instance. deviceAlexaLogin, loginAccount, registerListener and resume all use
     * this same context.
     */
    private val mRequestContext: RequestContext = RequestContext.create(mContext)

    // Authorization-code request for the device, protected by an S256 code challenge
    private fun getLoginRequest(
        productId: String,
        deviceUid: String,
        codeChallengeGenerator: CodeChallengeGenerator,
        codeVerifier: String
    ): AuthorizeRequest? {
        // The device later receives the plain verifier in AuthCodeBean, and that verifier must
        // match this challenge for the code exchange.
        val codeChallenge =
            codeChallengeGenerator.generateCodeChallenge(codeVerifier, "S256")
        try {
            val builder = AuthorizeRequest.Builder(
                mRequestContext
            )
                .addScopes(
                    getScope(productId, deviceUid), ScopeFactory.scopeNamed("alexa:voice_service:pre_auth")
                )
                .forGrantType(AuthorizeRequest.GrantType.AUTHORIZATION_CODE)
                .withProofKeyParameters(codeChallenge, "S256")
            return builder.build()
        } catch (e: NoSuchAlgorithmException) {
            Log.e(
                TAG, "Invalid code challenge method.", e
            )
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "Url encoding error. ", e)
        }
        return null
    }

    private fun getScope(productId: String, deviceUid: String): Scope? {
        // For uid "u1" and product "p1", the scope data is
        // {"productInstanceAttributes":{"deviceSerialNumber":"u1"},"productID":"p1"}, attached to
        // the alexa:all scope.
        val scopeData = JSONObject();
        val productInstanceAttributes = JSONObject();
        try {
            productInstanceAttributes.put("deviceSerialNumber", deviceUid)
            scopeData.put("productInstanceAttributes", productInstanceAttributes);
            scopeData.put("productID", productId)
            return ScopeFactory.scopeNamed("alexa:all", scopeData);
        } catch (e: JSONException) {
            Log.e(TAG, "Error during scope data JSON object creation", e);
            return null;
        }
    }

    fun deviceAlexaLogin(
        deviceItem: DeviceItem,
        productId: String,
        listener: GeneralCallback
    ) {
        val codeChallengeGenerator = CodeChallengeGenerator.getInstance()
        // This verifier is hashed into the request below and also captured by the listener, so the
        // device receives the one that matches the challenge.
        val codeVerifier = codeChallengeGenerator.codeVerifier
        // The listener is handed to the context before authorize starts the request at the end of
        // this method.
        mRequestContext.a(object : AuthorizeListener() {
            override fun onSuccess(authorizeResult: AuthorizeResult) {
                val authCode = authorizeResult.b()
                // A null or empty code fails here, before the device is contacted.
                if (TextUtils.isEmpty(authCode)) {
                    listener.onFail(Exception("authCode == null"))
                    return
                }
                val authCodeBean = AuthCodeBean()
                authCodeBean.authCode = authCode
                authCodeBean.redirectUri = authorizeResult.d()
                authCodeBean.clientId = authorizeResult.c()
                authCodeBean.codeVerifier = codeVerifier
                // Hand the authorization code over to the device
                GlobalScope.launch {
                    // GlobalScope.launch runs on Dispatchers.Default, so the GeneralCallback is
                    // called from a background thread, not from the one that delivered the
                    // authorization result.
                    val reply = AlexaRequest.setAuthCode(deviceItem, authCodeBean)

                    // Only the exact reply OK succeeds. A failed device request yields "" and so
                    // fails with an empty message.
                    if (reply == "OK") {
                        listener.onSuccess()
                    } else {
                        listener.onFail(Exception(reply))
                    }
                }

            }

            override fun onError(authError: AuthError) {
                // AuthError is itself an Exception, so it is passed through unchanged.
                listener.onFail(authError)
            }

            override fun onCancel(authCancellation: AuthCancellation) {
                listener.onFail(Exception(authCancellation.b()))
            }

        })

        // The device's uuid becomes the deviceSerialNumber in the alexa:all scope data.
        val loginRequest = getLoginRequest(
            productId,
            deviceItem.devStatus.uuid,
            codeChallengeGenerator,
            codeVerifier
        )
        // The outcome arrives later through the listener above, not as a return value.
        AuthorizationManager.authorize(loginRequest)

    }

    fun getAccessToken(listener: Listener<AuthorizeResult?, AuthError?>?) {
        // These are the same three scopes that loginAccount requests. The result or error goes to
        // the listener.
        val requestedScope = arrayOf<Scope?>(ProfileScope.b(), ProfileScope.a(), ProfileScope.c())
        AuthorizationManager.getToken(
            mContext, requestedScope, listener
        )
    }

    fun loginAccount() {
        // Unlike getLoginRequest, this request sets no grant type or proof key, and no listener is
        // passed here.
        AuthorizationManager.authorize(
            AuthorizeRequest.Builder(
                mRequestContext
            )
                .addScopes(
                    ProfileScope.b(), ProfileScope.a(), ProfileScope.c()
                ).build()
        )
    }

    fun logoutAccount(context: Context, listener: Listener<Void?, AuthError?>?) {
        AuthorizationManager.signOut(context.applicationContext, listener)
    }

    fun registerListener(listener: AuthorizeListener?) {
        mRequestContext.a(listener)
    }

    fun resume() {
        mRequestContext.d()
    }

    companion object {

        private var instance: LWAUtil? = null

        /**
         * Creates the instance on the first call only. Later calls return that instance and leave
         * their context argument unused.
         */
        fun getInstance(context: Context): LWAUtil {
            if (instance == null) {
                instance = LWAUtil(context)
            }
            return instance as LWAUtil
        }
    }

}
