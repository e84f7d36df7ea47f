/*
 * Wires the Flutter side to the VPN: it installs one handler per method channel, creates the
 * status handle that XrayVpnService reports through, and starts that service with Intent extras.
 * Requests that need the system consent dialog wait in the companion's pending fields until
 * onActivityResult picks them up by request code, then those fields are cleared.
 */
package com.nublime.vpn

import android.content.Intent
import bridge.BinaryMessenger
import bridge.Messenger
import bridge.NativeHandle
import channel.ScanChannel
import channel.VpnMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicReference

class MainActivity : FlutterActivity() {
    companion object {
        /** Method channels in the order of [VpnMethodHandler]'s channel numbers: control, settings, battery. */
        @JvmField val METHOD_CHANNELS = listOf("vpn/control", "vpn/settings", "vpn/battery")
        /**
         * Used twice below: as the target of the Messenger's send and as the first slot of the
         * handle's ScanChannel.
         */
        const val STATUS_CHANNEL = "vpn/status"

        // The startVpn request kept while the VPN consent dialog is open (result 1001).
        var pendingSessionId: String? = null
        var pendingConfig: String? = null
        var pendingPerAppMode: String? = null
        var pendingPerAppPackages: ArrayList<String>? = null

        // Answered when the consent dialog of requestVpnPermission returns (result 1002).
        var pendingPermissionCallback: MethodChannel.Result? = null
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Each handler receives its channel's index in METHOD_CHANNELS, so reordering the list
        // changes which number each channel's handler gets.
        METHOD_CHANNELS.forEachIndexed { index, name ->
            MethodChannel(messenger, name).setMethodCallHandler(VpnMethodHandler(this, index))
        }
        // The status stream: the handle stays the channel's active one, and errors go out as [code, message, details].
        val activeHandle = AtomicReference<NativeHandle>()
        // Shaped the way NativeHandle reads its third slot: a Messenger first and the channel name
        // second; the third slot turns an error into a three-element list.
        val output = ScanChannel(
            Messenger { channel, message -> messenger.send(channel, message) },
            STATUS_CHANNEL,
            BinaryMessenger { code, message, details -> listOf(code, message, details) },
        )
        // NativeHandle checks the AtomicReference in its second slot on every send, so that
        // reference decides whether this handle may send.
        val handle = NativeHandle(ScanChannel(STATUS_CHANNEL, activeHandle, output))
        // Without this set, the reference stays empty, NativeHandle.send sees a mismatch and drops
        // every event.
        activeHandle.set(handle)
        // A static field, so each engine configuration replaces the handle the service reports
        // through with the newest one.
        XrayVpnService.hevHandle = handle
    }

    /**
     * Passes the session to XrayVpnService as Intent extras that onStartCommand reads by the same
     * keys; with no action extra the Intent means start. The package list is copied into an
     * ArrayList because putStringArrayListExtra accepts only that type.
     */
    fun startVpnSession(config: String, sessionId: String, perAppMode: String, perAppPackages: List<String>) {
        startService(
            Intent(this, XrayVpnService::class.java)
                .putExtra("config", config)
                .putExtra("sessionId", sessionId)
                .putExtra("perAppMode", perAppMode)
                .putStringArrayListExtra("perAppPackages", ArrayList(perAppPackages))
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The service starts only when consent was granted and both config and sessionId were
            // stored; for example, RESULT_OK with no stored perAppMode starts in "off" mode with
            // no packages.
            1001 -> {
                val config = pendingConfig
                val sessionId = pendingSessionId
                if (resultCode == RESULT_OK && config != null && sessionId != null) {
                    startVpnSession(config, sessionId, pendingPerAppMode ?: "off", pendingPerAppPackages ?: emptyList())
                }
                // Cleared on every outcome, including refusal, so a later consent result cannot
                // start a stale request.
                pendingConfig = null
                pendingSessionId = null
                pendingPerAppMode = null
                pendingPerAppPackages = null
            }
            1002 -> {
                // Replies true only for RESULT_OK and false for any other code; with no stored
                // callback nothing is sent, and clearing it keeps the same call from being
                // answered twice.
                pendingPermissionCallback?.success(resultCode == RESULT_OK)
                pendingPermissionCallback = null
            }
        }
    }
}
