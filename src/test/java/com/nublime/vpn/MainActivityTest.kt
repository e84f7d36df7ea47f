/*
 * Checks each method-channel call of MainActivity against Robolectric's shadows. No VPN builder
 * shadow is installed, so a started service cannot build its tun. Tests give consent by setting
 * the VPN prepare result to null; until they do, a start or a permission request opens a consent
 * dialog, which the tests answer with receiveResult. Started activities and services are read from
 * the shadow queues to check what the app launched and with which extras.
 */
package com.nublime.vpn

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.setupActivity(MainActivity::class.java)

    /**
     * A null prepare result means consent has already been given, so no dialog is needed.
     */
    private fun giveConsent() = ShadowVpnService.setPrepareResult(null)

    @Test
    fun checkPermissionFollowsConsent() {
        // No consent has been set yet, so the check answers false.
        assertEquals(false, activity.call(0, "checkPermission").value)
        giveConsent()
        assertEquals(true, activity.call(0, "checkPermission").value)
    }

    @Test
    fun startVpnWithoutConfigFails() {
        // Without a config the call fails with the CONFIG error and opens no consent dialog.
        assertEquals("error CONFIG", activity.call(0, "startVpn", mapOf("perAppMode" to "off")).value)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun startVpnWaitsForConsentThenStartsThePendingSession() {
        val reply = activity.call(0, "startVpn", mapOf("config" to "cfg", "perAppMode" to "allow", "perAppPackages" to listOf("a.b")))
        val answer = reply.value as Map<*, *>
        // Without consent the start is not accepted yet; the reply still carries a session id and
        // asks for permission.
        assertEquals(false, answer["accepted"])
        assertEquals(true, answer["permissionRequired"])
        val sessionId = answer["sessionId"] as String
        // The session id is twelve lowercase hex characters.
        assertTrue(sessionId.matches(Regex("[0-9a-f]{12}")))
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1001, consent.requestCode)
        // Nothing starts until the dialog answers.
        assertNull(shadowOf(activity.application).nextStartedService)

        // On RESULT_OK the pending session starts with the same config, id, mode and package list,
        // and the pending config is cleared.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val started = shadowOf(activity.application).nextStartedService
        assertEquals("cfg", started.getStringExtra("config"))
        assertEquals(sessionId, started.getStringExtra("sessionId"))
        assertEquals("allow", started.getStringExtra("perAppMode"))
        assertEquals(listOf("a.b"), started.getStringArrayListExtra("perAppPackages"))
        assertNull(MainActivity.pendingConfig)

        // A refused consent starts nothing and still clears the request.
        activity.call(0, "startVpn", mapOf("config" to "cfg"))
        // A cancelled dialog starts nothing, but the pending session id is still cleared.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(activity.application).nextStartedService)
        assertNull(MainActivity.pendingSessionId)
    }

    @Test
    fun startVpnWithConsentStartsAtOnce() {
        giveConsent()
        val answer = activity.call(0, "startVpn", mapOf("config" to "cfg")).value as Map<*, *>
        assertEquals(true, answer["accepted"])
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(answer["sessionId"], started.getStringExtra("sessionId"))
        // When no perAppMode is given, the service gets off.
        assertEquals("off", started.getStringExtra("perAppMode"))
    }

    @Test
    fun aStartWhoseTunCannotBeBuiltReportsStartFailed() {
        giveConsent()
        activity.call(0, "startVpn", mapOf("config" to "cfg"))
        // This class has no builder shadow, so the tun cannot be built and the start fails.
        activity.runStartedServices()
        assertFalse(XrayVpnService.xrayReady)
        assertEquals("TUN_FAILED", activity.statusEvents().last()["errorCode"])
        val snapshot = activity.call(0, "statusSnapshot").value as Map<*, *>
        // The failure stays in the snapshot as an error status with the startFailed alert and the
        // same error code.
        assertEquals("error", snapshot["status"])
        assertEquals("startFailed", snapshot["alert"])
        assertEquals("TUN_FAILED", snapshot["errorCode"])
        assertEquals(true, snapshot["replay"])
    }

    @Test
    fun stopVpnSendsTheStopIntentForTheGivenOrCurrentSession() {
        // stopVpn answers at once and sends a stop intent naming the given session.
        assertEquals("VPN stopped", activity.call(0, "stopVpn", mapOf("sessionId" to "abc")).value)
        val given = shadowOf(activity.application).nextStartedService
        assertEquals("stop", given.getStringExtra("action"))
        assertEquals("abc", given.getStringExtra("sessionId"))
        XrayVpnService.currentSessionId = "current"
        // An empty session id falls back to the service's current session.
        activity.call(0, "stopVpn", mapOf("sessionId" to ""))
        assertEquals("current", shadowOf(activity.application).nextStartedService.getStringExtra("sessionId"))
        // Resets the static value so later tests do not see it.
        XrayVpnService.currentSessionId = null
    }

    @Test
    fun requestVpnPermissionAnswersTrueOrAfterTheConsentDialog() {
        val granted = activity.call(1, "requestVpnPermission")
        // The first request has no consent yet, so it waits for the dialog, and RESULT_OK answers
        // true.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(true, granted.value)
        val refused = activity.call(1, "requestVpnPermission")
        // The second request also opens a dialog and stays unanswered until the dialog result
        // arrives.
        assertEquals("(not answered yet)", refused.value)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, refused.value)
        giveConsent()
        // Once consent is set, the request answers true at once, without a dialog.
        assertEquals(true, activity.call(1, "requestVpnPermission").value)
    }

    @Test
    fun openVpnSettingsStartsTheSettingsScreen() {
        assertEquals(true, activity.call(1, "openVpnSettings").value)
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun alwaysOnVpnStateIsReadFromSecureSettings() {
        // lockdown is stored as a string, and both "1" and "TRUE" count as on.
        Settings.Secure.putString(activity.contentResolver, "always_on_vpn_app", activity.packageName)
        Settings.Secure.putString(activity.contentResolver, "always_on_vpn_lockdown", "1")
        var state = activity.call(1, "getAlwaysOnVpnState").value as Map<*, *>
        assertEquals(activity.packageName, state["alwaysOnApp"])
        assertEquals(true, state["isThisApp"])
        assertEquals(true, state["lockdown"])
        Settings.Secure.putString(activity.contentResolver, "always_on_vpn_app", "other.app")
        Settings.Secure.putString(activity.contentResolver, "always_on_vpn_lockdown", "TRUE")
        state = activity.call(1, "getAlwaysOnVpnState").value as Map<*, *>
        // isThisApp compares the always-on app with this app's own package name.
        assertEquals(false, state["isThisApp"])
        assertEquals(true, state["lockdown"])
    }

    @Implements(Settings.Secure::class)
    class ShadowUnreadableSettings {
        companion object {
            /**
             * Every read of a secure setting throws, which drives the unsupported branch.
             */
            @JvmStatic @Implementation
            fun getString(resolver: ContentResolver, name: String): String = throw SecurityException("denied")
        }
    }

    @Test
    @Config(shadows = [ShadowUnreadableSettings::class])
    fun unreadableAlwaysOnVpnStateIsReportedUnsupported() {
        // The SecurityException message is passed back as the error.
        assertEquals(mapOf("supported" to false, "error" to "denied"), activity.call(1, "getAlwaysOnVpnState").value)
    }

    @Test
    fun batteryOptimizationIsReadAndRequested() {
        assertEquals(false, activity.call(2, "is_ignoring_battery_optimizations").value)
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The shadow power manager starts with the app not exempt, which is why the first answer
        // is false.
        shadowOf(powerManager).setIgnoringBatteryOptimizations(activity.packageName, true)
        assertEquals(true, activity.call(2, "is_ignoring_battery_optimizations").value)
        // The request answers true and starts the system screen for this app's own package, passed
        // as a package: URI.
        assertEquals(true, activity.call(2, "request_ignore_battery_optimizations").value)
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.nublime.vpn", request.dataString)
    }

    @Test
    fun unknownMethodsAreNotImplementedOnEveryChannel() {
        // Every channel answers an unknown method with notImplemented.
        for (channel in 0..2) assertEquals("not implemented", activity.call(channel, "nope").value)
    }
}
