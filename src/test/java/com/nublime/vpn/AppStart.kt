/*
 * Runs the app's VPN flow once, from start to stop, under Robolectric. Along the way it prints
 * each channel call with its reply, each service intent, and each new status event. The run method
 * keeps the order the flow needs: after startVpn, and again after stopVpn, it must answer the
 * consent dialog and run the services the app started, because nothing else does either under
 * Robolectric.
 */
package com.nublime.vpn

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/**
 * The start: builds and sets up MainActivity under Robolectric, then plays the Dart side's part
 * (README: `mvn -B -q test -Dtest=AppStart -Dconfig=FILE`). Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class AppStart {
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    /**
     * Counts the status events already printed, so each pass prints only the new ones.
     */
    private var eventsShown = 0

    private fun call(channel: Int, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = activity.call(channel, method, arguments)
        println("${MainActivity.METHOD_CHANNELS[channel]} $method ${arguments ?: ""} -> $reply")
        return reply
    }

    /** Gives consent to the dialog the app opened, then runs the services that the app started. */
    private fun consentAndRunServices() {
        shadowOf(activity).nextStartedActivityForResult?.let {
            println("consent dialog (request ${it.requestCode}): OK")
            // Makes prepare report consent from now on, so later permission checks see the VPN as
            // granted.
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
        activity.runStartedServices().forEach { println("service intent: ${it.extras}") }
        val events = activity.statusEvents()
        events.drop(eventsShown).forEach { println("${MainActivity.STATUS_CHANNEL} event: $it") }
        eventsShown = events.size
    }

    @Test
    fun run() {
        // Keeps a probe host given on the command line, and sets it to loopback otherwise.
        System.setProperty("vpn.probeHost", System.getProperty("vpn.probeHost", "127.0.0.1"))
        // Reads the config from the file named by the config property; if none is given, a small
        // inline tunnel config is used instead.
        val config = System.getProperty("config")?.let { File(it).readText() } ?: "tunnel:\n  mtu: 8500\n"
        call(0, "checkPermission")
        call(0, "startVpn", mapOf("config" to config, "perAppMode" to "off"))
        consentAndRunServices()
        call(0, "isRunning")
        call(0, "statusSnapshot")
        call(1, "getAlwaysOnVpnState")
        call(2, "is_ignoring_battery_optimizations")
        call(0, "stopVpn")
        consentAndRunServices()
        call(0, "isRunning")
        // Runs whatever is still posted to the main looper before the run ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
