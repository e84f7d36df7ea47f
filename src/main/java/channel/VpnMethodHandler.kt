/*
 * Routes Flutter method-channel calls for VPN control, VPN system settings and
 * battery-optimization settings to Android APIs, with the set of methods chosen by the channel
 * index given at construction. Control calls read state from XrayVpnService's static fields.
 * startVpn either starts a session through the activity or, when VpnService.prepare returns a
 * consent intent, stores the request in MainActivity's static pending fields and launches the
 * system dialog with request code 1001. stopVpn sends a stop Intent to XrayVpnService.
 * requestVpnPermission may store its result to be answered later; every other call replies before
 * returning.
 */
package channel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.PowerManager
import android.provider.Settings
import com.nublime.vpn.MainActivity
import com.nublime.vpn.XrayVpnService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

/**
 * Method channel handler shared by three channels; [channel] selects which set of methods is served.
 *
 * - `0`: VPN control: startVpn, stopVpn, isRunning, statusSnapshot, checkPermission
 * - `1`: VPN system settings: requestVpnPermission, openVpnSettings, getAlwaysOnVpnState
 * - otherwise: battery optimization settings
 */
class VpnMethodHandler(private val activity: MainActivity, private val channel: Int) : MethodChannel.MethodCallHandler {
    /**
     * Any channel value other than 0 or 1, such as 2 or -1, falls through to the
     * battery-optimization methods.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (channel) {
            0 -> handleVpnControl(call, result)
            1 -> handleVpnSettings(call, result)
            else -> handleBatteryOptimization(call, result)
        }
    }

    /**
     * Supported methods:
     * - `checkPermission` → `Boolean`
     * - `isRunning` → `Boolean`
     * - `statusSnapshot` → `Map`
     * - `startVpn(config, perAppMode, perAppPackages)` → `Map` accepted/sessionId
     * - `stopVpn(sessionId?)` → `String`
     */
    private fun handleVpnControl(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "checkPermission" -> {
                val intent = VpnService.prepare(activity)
                // prepare returns null once the user has already granted VPN consent, so true
                // means no dialog is needed.
                result.success(intent == null)
            }
            "isRunning" -> result.success(XrayVpnService.xrayReady)
            "statusSnapshot" -> {
                // The status object is read once into a local, so every map entry comes from the
                // same snapshot. alert is "startFailed" whenever error is non-null, and replay is
                // always true.
                val snapshot = XrayVpnService.lastStatus
                result.success(
                    mapOf(
                        "status" to snapshot.status,
                        "alert" to (if (snapshot.error != null) "startFailed" else null),
                        "message" to snapshot.error,
                        "errorCode" to snapshot.errorCode,
                        "sessionId" to snapshot.sessionId,
                        "seq" to snapshot.seq,
                        "replay" to true,
                    )
                )
            }
            "startVpn" -> {
                val cfg = call.argument<String>("config")
                if (cfg == null) {
                    result.error("CONFIG", "missing config", null)
                    return
                }
                val perAppMode = call.argument<String>("perAppMode") ?: "off"
                val perAppPackages = call.argument<List<String>>("perAppPackages") ?: emptyList<String>()
                // A UUID without hyphens has 32 hex characters and only the first 12 are kept,
                // giving something like "3f2a9c1e4b7d". pendingSessionId is overwritten on every
                // startVpn, even when consent is already granted.
                val sessionId = UUID.randomUUID().toString().replace("-", "").substring(0, 12)
                MainActivity.pendingSessionId = sessionId
                val intent = VpnService.prepare(activity)
                if (intent != null) {
                    // Keep the request until the permission dialog returns
                    MainActivity.pendingConfig = cfg
                    MainActivity.pendingPerAppMode = perAppMode
                    // The package list is copied into a new ArrayList, so the stored list is
                    // separate from the channel's argument object.
                    MainActivity.pendingPerAppPackages = ArrayList(perAppPackages)
                    activity.startActivityForResult(intent, 1001)
                    // The caller gets accepted=false together with the same id held in
                    // pendingSessionId, so it can recognise that session later.
                    result.success(
                        mapOf(
                            "accepted" to false,
                            "permissionRequired" to true,
                            "sessionId" to sessionId,
                        )
                    )
                    return
                }
                // Consent is already held, so the session starts at once with the arguments, with
                // no pending state stored.
                activity.startVpnSession(cfg, sessionId, perAppMode, perAppPackages)
                result.success(mapOf("accepted" to true, "sessionId" to sessionId))
            }
            "stopVpn" -> {
                // A missing or empty sessionId falls back to the service's current id. That id may
                // itself be null, in which case the extra is null.
                val sessionId = call.argument<String>("sessionId")
                    ?.takeIf { it.isNotEmpty() }
                    ?: XrayVpnService.currentSessionId
                val intent = Intent(activity, XrayVpnService::class.java)
                    .putExtra("action", "stop")
                    .putExtra("sessionId", sessionId)
                activity.startService(intent)
                // The reply is sent right after startService is called, so it does not confirm
                // that the service has stopped.
                result.success("VPN stopped")
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Supported methods:
     * - `requestVpnPermission` → `Boolean`
     * - `getAlwaysOnVpnState` → `Map`
     * - `openVpnSettings` → `Boolean`
     */
    private fun handleVpnSettings(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "requestVpnPermission" -> {
                val intent = VpnService.prepare(activity)
                if (intent != null) {
                    // Answered once the permission dialog returns
                    MainActivity.pendingPermissionCallback = result
                    activity.startActivityForResult(intent, 1002)
                } else {
                    result.success(true)
                }
            }
            "openVpnSettings" -> {
                // Opens the system VPN settings screen by its action string. The call answers true
                // regardless of what the user does there.
                activity.startActivity(
                    Intent("android.settings.VPN_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                result.success(true)
            }
            "getAlwaysOnVpnState" -> {
                // Any exception while reading the secure settings is reported as supported=false
                // with its message or class name, not as a channel error.
                try {
                    val alwaysOnApp = Settings.Secure.getString(activity.contentResolver, "always_on_vpn_app")
                    val lockdownVal = Settings.Secure.getString(activity.contentResolver, "always_on_vpn_lockdown")
                    // isThisApp is false when no always-on app is set (null). lockdown is true
                    // only for "1" or "true" in any letter case.
                    result.success(mapOf(
                        "supported" to true,
                        "alwaysOnApp" to alwaysOnApp,
                        "isThisApp" to (alwaysOnApp == activity.packageName),
                        "lockdown" to (lockdownVal == "1" || "true".equals(lockdownVal, ignoreCase = true))
                    ))
                } catch (e: Exception) {
                    result.success(mapOf(
                        "supported" to false,
                        "error" to (e.message ?: e.javaClass.simpleName)
                    ))
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Supported methods:
     * - `is_ignoring_battery_optimizations` → `Boolean`
     * - `request_ignore_battery_optimizations` → `Boolean`
     */
    private fun handleBatteryOptimization(call: MethodCall, result: MethodChannel.Result) {
        return when (call.method) {
            "is_ignoring_battery_optimizations" -> {
                val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                // This returns true when this package is exempt from battery optimizations.
                val isIgnoring = pm.isIgnoringBatteryOptimizations(activity.packageName)
                result.success(isIgnoring)
            }
            "request_ignore_battery_optimizations" -> {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    // The package: URI targets this app. The following true only means the request
                    // screen was launched, not that the exemption was granted.
                    data = Uri.parse("package:${activity.packageName}")
                }
                activity.startActivity(intent)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }
}
