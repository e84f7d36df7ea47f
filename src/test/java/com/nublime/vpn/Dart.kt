/*
 * Stands in for the Dart side in the Robolectric tests. call sends a method call into the
 * activity's engine and captures the answer in a Reply. statusEvents reads what was sent on the
 * status channel, and runStartedServices runs the service intents the app queued. ShadowVpnBuilder
 * replaces the system VPN builder: it records the per-app lists and hands out a temporary file as
 * the tun descriptor.
 */
package com.nublime.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

/** The Dart side's part, for the tests and the start example: channel calls, their replies and the status events. */
class Reply : MethodChannel.Result {
    /**
     * Starts as a placeholder value, so a test can tell that a call has not been answered yet, as
     * with a pending consent dialog.
     */
    var value: Any? = "(not answered yet)"

    override fun success(result: Any?) {
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // Only the code is kept, in the form "error CODE"; the message and details are dropped.
        value = "error $errorCode"
    }

    override fun notImplemented() {
        value = "not implemented"
    }

    override fun toString() = "$value"
}

/**
 * The Reply is returned at once, and its value is filled in whenever the handler answers, which
 * may be later.
 */
fun MainActivity.call(channel: Int, method: String, arguments: Map<String, Any?>? = null) =
    Reply().also { flutterEngine.dartExecutor.invokeMethod(MainActivity.METHOD_CHANNELS[channel], method, arguments, it) }

/** The status events that reached the Dart side, once the main looper has run what was posted. */
fun MainActivity.statusEvents(): List<Map<*, *>> {
    shadowOf(Looper.getMainLooper()).idle()
    // A channel that received no events gives an empty list, and each event is cast to a map.
    return flutterEngine.dartExecutor.received[MainActivity.STATUS_CHANNEL].orEmpty().map { it as Map<*, *> }
}

/** Robolectric does not run started services: runs each intent that the app started. */
fun MainActivity.runStartedServices(): List<Intent> = generateSequence { shadowOf(application).nextStartedService }
    .onEach { Robolectric.buildService(XrayVpnService::class.java, it).create().startCommand(0, 1) }
    .toList()

/** The Android system's part that Robolectric lacks: a tun descriptor, and the per-app lists it would apply. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    companion object {
        /**
         * These lists are shared by every builder and are never cleared here, so tests clear them
         * before use.
         */
        val allowed = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
    }

    @RealObject
    lateinit var builder: VpnService.Builder

    // Each call returns the real builder, so chained builder calls keep working.
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowed += packageName }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }

    // The descriptor is an empty temporary file opened read-write, which gives the service a valid
    // file descriptor to pass on.
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
