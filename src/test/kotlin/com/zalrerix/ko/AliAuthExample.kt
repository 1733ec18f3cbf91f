// The example start. No Flutter runs here, so this plays the host and the Dart side: it starts
// MainActivity, sets the SIM operator name from -Dsim and sends each call of -Dcalls to the
// channel, printing each reply; then the login page's button is tapped. Its name keeps it out of
// a plain `mvn test`:
//   mvn -q test -Dtest=AliAuthExample -Dsim=CMCC -Dcalls='initialize secretInfo=abc= sceneCode=S1; getPhoneMask; login'
package com.zalrerix.ko

import android.os.Looper
import android.telephony.TelephonyManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AliAuthExample {
    @Test
    fun run() {
        // Sends Robolectric's android.util.Log output to the console, so log lines appear among
        // the printed replies.
        ShadowLog.stream = System.out
        val telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
        System.getProperty("sim")?.let { shadowOf(telephony).setSimOperatorName(it) }
        // setup creates, starts and resumes the activity, so the stub FlutterActivity has built
        // its engine before it is read below.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        // For example, "initialize secretInfo=abc= sceneCode=S1; getPhoneMask; login" gives three
        // steps. Blank steps, such as one after a trailing ";", are dropped.
        for (step in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = step.split(Regex("\\s+"))
            val method = words[0]
            // destroy is never sent. It destroys the activity, so the steps after it show what the
            // channel answers then.
            if (method == "destroy") {
                controller.destroy()
                continue
            }
            // The split is at the first "=", so "secretInfo=abc=" becomes key secretInfo with
            // value "abc=". A word with no "=" becomes both the key and the value.
            val arguments = words.drop(1).associate { it.substringBefore("=") to it.substringAfter("=") }
            // A step with only a method name sends null arguments rather than an empty map.
            messenger.send("com.nofapr/ali_auth", MethodCall(method, arguments.ifEmpty { null }), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method -> success $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$method -> error $errorCode $errorMessage $errorDetails")
                override fun notImplemented() = println("$method -> notImplemented")
            })
        }
        // Runnables posted during the calls, such as the stub's login tap, run only here, after
        // every step has been sent. So the token replies print last.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
