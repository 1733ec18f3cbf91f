// Stand-in for the carrier one-click login SDK's PhoneNumberAuthHelper (a sign-in service; no
// registry here serves it). It works only once a key is set and a SIM is present, and reports the
// SIM operator name of the context it was given as the carrier. Its login page is not drawn: it
// stands open from getLoginToken until quitLoginPage, and its login button is tapped once the main
// looper runs.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import org.json.JSONObject
import java.util.UUID

class PhoneNumberAuthHelper private constructor(
    private val context: Context,
    private val listener: TokenResultListener
) {
    var authSDKInfo: String? = null
        private set
    var loginPageOpen = false
        private set

    fun setAuthSDKInfo(key: String?) {
        authSDKInfo = key
    }

    /**
     * Ignores timeout, as getLoginToken also does here; the real SDK uses it as the time limit of
     * the request.
     */
    fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener) {
        val carrier = carrier()
        val failure = failure(carrier)
        if (failure == null) listener.onTokenSuccess(carrier) else listener.onTokenFailed(carrier, failure)
    }

    fun getLoginToken(context: Context, timeout: Int) {
        val failure = failure(carrier())
        if (failure != null) {
            listener.onTokenFailed(failure)
            return
        }
        loginPageOpen = true
        listener.onTokenSuccess(JSONObject().put("code", "600001").put("msg", "login page shown").toString())
        // Stands for the user's tap on the page's login button.
        Handler(Looper.getMainLooper()).post {
            listener.onTokenSuccess(JSONObject().put("code", "600000").put("token", UUID.randomUUID().toString()).toString())
        }
    }

    fun quitLoginPage() {
        loginPageOpen = false
    }

    private fun carrier(): String? = context.getSystemService(TelephonyManager::class.java)?.simOperatorName

    private fun failure(carrier: String?): String? = when {
        authSDKInfo.isNullOrEmpty() -> JSONObject().put("code", "600901").put("msg", "no key set").toString()
        carrier.isNullOrEmpty() -> JSONObject().put("code", "600902").put("msg", "no SIM").toString()
        else -> null
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener) = PhoneNumberAuthHelper(context, listener)
    }
}
