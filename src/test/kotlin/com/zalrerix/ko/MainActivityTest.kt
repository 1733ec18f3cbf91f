/*
 * Checks, test by test, what MainActivity answers on the "com.nofapr/ali_auth" channel when it is
 * driven over the stubbed engine and login SDK. Each test first calls start, which sets the SIM
 * operator name and runs the activity through setup. Then it sends calls: send keeps the replies
 * that arrive before it returns, and call also idles the main looper so that the stub's posted
 * login tap runs. The helper property reads MainActivity's private SDK instance by reflection, to
 * check the key it stored and whether its login page is open.
 */
package com.zalrerix.ko

import android.os.Looper
import android.telephony.TelephonyManager
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives MainActivity as the host and the Dart side do, over the stand-in SDK. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** One answer on a MethodChannel.Result: kind is success, error (value is the code) or notImplemented. */
    data class Reply(val kind: String, val value: Any?, val message: String? = null)

    /**
     * buildActivity only makes the controller; the activity is created when start calls setup,
     * after the SIM name is set.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    /**
     * The getter runs the reflection on each use, so it always reads the helper the activity holds
     * at that moment.
     */
    private val helper get() = MainActivity::class.java.getDeclaredField("phoneNumberAuthHelper")
        .apply { isAccessible = true }.get(activity) as PhoneNumberAuthHelper

    /**
     * start(null) sets no operator name, so the stub's carrier is null and its failures read "no
     * SIM".
     */
    private fun start(sim: String?) {
        val telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
        shadowOf(telephony).setSimOperatorName(sim)
        controller.setup()
    }

    /** Sends a call without letting the main looper run, so a login's page is not tapped yet. */
    private fun send(method: String, arguments: Any? = null): List<Reply> {
        // The stub messenger calls the handler inline, so every answer given before the looper
        // runs is already in this list when send returns.
        val replies = mutableListOf<Reply>()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send("com.nofapr/ali_auth", MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { replies += Reply("success", result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    replies += Reply("error", errorCode, errorMessage)
                }
                override fun notImplemented() { replies += Reply("notImplemented", null) }
            })
        return replies
    }

    /**
     * Idling runs the stub's posted login tap, so the token reply of a login is in the list that
     * comes back.
     */
    private fun call(method: String, arguments: Any? = null) =
        send(method, arguments).also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The trailing newline in secretInfo is what initializeSetsTrimmedKey expects to see dropped:
     * "abc=\n" is sent and "abc=" is stored.
     */
    private fun initialize(sceneCode: String? = "S1") =
        call("initialize", mapOf("secretInfo" to "abc=\n", "sceneCode" to sceneCode))

    @Test
    fun initializeSetsTrimmedKey() {
        start("CMCC")
        assertEquals(listOf(Reply("success", true)), initialize())
        assertEquals("abc=", helper.authSDKInfo)
    }

    @Test
    fun getPhoneMaskGivesCarrier() {
        start("CMCC")
        initialize()
        val reply = call("getPhoneMask").single()
        assertEquals("success", reply.kind)
        val map = reply.value as Map<*, *>
        assertEquals(true, map["success"])
        assertEquals("CMCC", map["vendor"])
    }

    @Test
    fun loginAnswersTokenOnceAndClosesPage() {
        start("CMCC")
        initialize()
        val map = call("login").single().value as Map<*, *>
        assertEquals(true, map["success"])
        val token = map["accessToken"] as String
        // The single reply must carry the bare token, not the JSON with code 600001 that the stub
        // sends when the page is shown.
        assertTrue(token.isNotEmpty() && !token.startsWith("{"))
        assertFalse(helper.loginPageOpen)
    }

    @Test
    fun loginAgainAnswersTheWaitingLogin() {
        start("CMCC")
        initialize()
        // Without idling, this first login is still waiting on an open page when the second one
        // arrives. The test then expects the waiting login to be answered with success false, and
        // the second login with success true.
        val waiting = send("login")
        val again = call("login").single().value as Map<*, *>
        assertEquals(false, (waiting.single().value as Map<*, *>)["success"])
        assertEquals(true, again["success"])
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        start("CMCC")
        assertEquals(listOf(Reply("notImplemented", null)), call("logout"))
    }

    @Test
    fun callsStopReachingActivityAfterDestroy() {
        start("CMCC")
        initialize()
        controller.destroy()
        // After destroy, the call is expected to reach no handler, which the stub messenger
        // answers with notImplemented.
        assertEquals(listOf(Reply("notImplemented", null)), call("login"))
    }

    @Test
    fun initializeRejectsMissingSecretInfo() {
        start("CMCC")
        // The three cases are: no secretInfo key, an empty secretInfo, and arguments that are a
        // String, not a map. Each must give INVALID_ARGUMENT and leave the key unset.
        for (arguments in listOf(mapOf("sceneCode" to "S1"), mapOf("secretInfo" to ""), "abc=")) {
            assertEquals("INVALID_ARGUMENT", call("initialize", arguments).single().value)
        }
        assertEquals(null, helper.authSDKInfo)
    }

    @Test
    fun getPhoneMaskWithoutSimFails() {
        start(null)
        initialize()
        val reply = call("getPhoneMask").single()
        // PRELOGIN_FAILED carries the stub's "no SIM" failure in its message.
        assertEquals("error" to "PRELOGIN_FAILED", reply.kind to reply.value)
        assertTrue((reply.message as String).contains("no SIM"))
    }

    @Test
    fun loginNeedsSceneCodeFromInitializeOrCall() {
        start("CMCC")
        // With no sceneCode from initialize, login fails with an error that names SceneCode. A
        // sceneCode given on the call itself is then enough.
        initialize(sceneCode = null)
        val failed = call("login").single().value as Map<*, *>
        assertEquals(false, failed["success"])
        assertTrue((failed["error"] as String).contains("SceneCode"))
        val map = call("login", mapOf("sceneCode" to "S2")).single().value as Map<*, *>
        assertEquals(true, map["success"])
    }

    @Test
    fun loginReportsSdkFailure() {
        start(null)
        // Before initialize there is no key. The stub checks the key before the SIM, so "no key"
        // is reported even though there is no SIM either.
        val noKey = call("login", mapOf("sceneCode" to "S1")).single().value as Map<*, *>
        assertTrue((noKey["error"] as String).contains("no key"))
        initialize()
        val noSim = call("login").single().value as Map<*, *>
        assertEquals(false, noSim["success"])
        assertTrue((noSim["error"] as String).contains("no SIM"))
        // The page never opens when getLoginToken fails, so there is nothing left to close.
        assertFalse(helper.loginPageOpen)
    }
}
