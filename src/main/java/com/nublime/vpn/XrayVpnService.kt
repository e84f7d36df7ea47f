/*
 * onStartCommand routes each Intent either to a stop or to startSession. startSession ends any
 * running attempt, builds the tun, starts the tunnel and publishes a new ProxyAttempt, while
 * terminateAttempt is the single teardown path. The shared companion state (currentAttempt,
 * currentSessionId, xrayReady, seq, lastStatus) is written under the class monitor, and attempts
 * are compared by reference, so tearing down an attempt that was already replaced does nothing.
 * Every status gets a rising number and is posted to the main looper.
 */
package com.nublime.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.dispatch.TaskDispatcher
import bridge.NativeHandle
import channel.ProxyAttempt
import channel.StatusEvent
import hev.htproxy.TProxyService
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * The VPN: builds the tun, runs the tunnel on it through [TProxyService] and reports every status change
 * to the Dart side through [hevHandle]. Statuses: connecting, connected, error, stopped, healthLost.
 */
class XrayVpnService : VpnService() {
    companion object {
        private const val TAG = "XrayVpnService"
        /**
         * probeDataPath uses it three times: as the connect timeout, the socket read timeout and
         * the join wait, so one probe can block for roughly 5000 ms to connect plus 5000 ms
         * waiting on the probe thread.
         */
        private const val PROBE_TIMEOUT_MS = 5000

        /**
         * True only between startSession publishing an attempt and terminateAttempt clearing it.
         */
        @JvmField @Volatile var xrayReady = false
        /**
         * Replaced by every emitStatus; until the first emission it is stopped with seq 0, below
         * any emitted seq.
         */
        @JvmField @Volatile var lastStatus = StatusEvent("stopped", null, null, null, 0)
        /**
         * Null while no attempt runs; terminateAttempt takes its value for the final status event.
         */
        @JvmField @Volatile var currentSessionId: String? = null
        @JvmField @Volatile var hevHandle: NativeHandle? = null

        // The running attempt and its health monitor; one session runs at a time.
        private var currentAttempt: ProxyAttempt? = null
        /**
         * Never cleared: terminateAttempt only interrupts it, and skips the interrupt when the
         * monitor thread is the caller.
         */
        private var monitor: Thread? = null
        /**
         * Incremented only inside emitStatus under the class lock, so event numbers rise across
         * all sessions.
         */
        private var seq = 0L
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no Intent there are no extras to act on, so nothing starts or stops.
        if (intent == null) return START_NOT_STICKY
        val sessionId = intent.getStringExtra("sessionId")
        // Only an action extra equal to "stop" stops; MainActivity's start Intent has no action,
        // so it falls through to startSession.
        if (intent.getStringExtra("action") == "stop") {
            val attempt = currentAttempt
            // A stop for another session leaves the running one alone.
            if (attempt != null && (sessionId == null || sessionId == currentSessionId)) {
                terminateAttempt(attempt, "stopped", null, null)
            }
            stopSelf()
            return START_NOT_STICKY
        }
        // Missing extras become "" for config and sessionId, "off" for perAppMode and an empty
        // package list, so a bare start Intent still builds a tun that every app uses.
        startSession(
            intent.getStringExtra("config") ?: "",
            sessionId ?: "",
            intent.getStringExtra("perAppMode") ?: "off",
            intent.getStringArrayListExtra("perAppPackages") ?: arrayListOf(),
        )
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own; a new start must come from the app.
        return START_NOT_STICKY
    }

    private fun startSession(config: String, sessionId: String, perAppMode: String, perAppPackages: List<String>) {
        // Any running attempt ends first with status stopped, so one tunnel runs at a time and the
        // old session's stopped event comes before the new connecting event.
        currentAttempt?.let { terminateAttempt(it, "stopped", null, null) }
        emitStatus("connecting", null, null, sessionId)
        val tun = try {
            // The tun gets one address with prefix length 32 and a route with prefix length 0,
            // which sends all IPv4 traffic into it; the session name is what system VPN dialogs
            // show.
            val builder = Builder()
                .setSession("VPN")
                .addAddress(InetAddress.getByName("10.10.14.1"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            // "allow": only the listed apps use the VPN; "disallow": the listed apps bypass it; "off": all apps use it.
            when (perAppMode) {
                "allow" -> perAppPackages.forEach { builder.addAllowedApplication(it) }
                "disallow" -> perAppPackages.forEach { builder.addDisallowedApplication(it) }
            }
            // establish returns null when the app holds no VPN consent, and the exception sends
            // that case through the same catch as any other setup failure.
            builder.establish() ?: throw IllegalStateException("tun not established (no VPN consent)")
        } catch (e: Exception) {
            // A setup failure happens before any attempt exists: the statuses go connecting then
            // error with code TUN_FAILED, and currentAttempt stays null, so a later stop finds
            // nothing to end.
            appendLog("tun setup failed: $e")
            emitStatus("error", e.message ?: e.javaClass.simpleName, "TUN_FAILED", sessionId)
            return
        }
        // Written to app-private storage, overwriting the previous session's file on every start.
        val configFile = File(filesDir, "tunnel.yaml")
        configFile.writeText(config)
        // The tunnel gets the raw fd while tun, the ParcelFileDescriptor, stays open and owned by
        // the attempt until terminateAttempt closes it after TProxyStopService.
        TProxyService.TProxyStartService(configFile.absolutePath, tun.fd)
        // A fresh random id per start lets log lines name this attempt.
        val attempt = ProxyAttempt(UUID.randomUUID().toString(), tun, tun.fd)
        // Published together under the class lock so terminateAttempt never pairs this attempt
        // with the previous session's id.
        synchronized(XrayVpnService::class.java) {
            currentAttempt = attempt
            currentSessionId = sessionId
            xrayReady = true
        }
        // Emitted as soon as TProxyStartService returns; it does not wait for any data-path check.
        emitStatus("connected", null, null, sessionId)
        // The monitor thread is given this service and the attempt, and starts only after the
        // attempt is published, so at its start the attempt is already current.
        monitor = Thread(TaskDispatcher(21, this, attempt), "health-monitor").apply { start() }
    }

    fun appendLog(message: String) {
        Log.i(TAG, message)
    }

    /**
     * Reference identity, not equality: a newer attempt counts as different even with the same fd.
     */
    fun isAttemptLive(attempt: ProxyAttempt): Boolean = currentAttempt === attempt

    /** Ends [attempt] once, if it is still the running one: stops the tunnel, closes the tun and emits [status]. */
    fun terminateAttempt(attempt: ProxyAttempt, status: String, message: String?, errorCode: String?) {
        val sessionId = synchronized(XrayVpnService::class.java) {
            // A second call for the same attempt, or a call for one already replaced, returns here
            // with no event, so teardown runs at most once per attempt.
            if (currentAttempt !== attempt) return
            currentAttempt = null
            xrayReady = false
            // Takes the session id and clears it in one step, so the final event still names the
            // session that ended.
            currentSessionId.also { currentSessionId = null }
        }
        // Interrupts the monitor outside the lock, and not when the monitor itself is the caller.
        monitor?.takeIf { it !== Thread.currentThread() }?.interrupt()
        TProxyService.TProxyStopService()
        attempt.tunHandle?.close()
        attempt.tunHandle = null
        appendLog("attempt ${attempt.attemptId} ended: $status")
        // Sent after the tunnel is stopped and the tun closed, with the session id captured under
        // the lock.
        emitStatus(status, message, errorCode, sessionId)
    }

    /** A TLS handshake through the tunnel with the probe host, a setting (vpn.probeHost, vpn.probePort). */
    fun probeDataPath(attempt: ProxyAttempt): Boolean {
        // Holds the first failure from either the probe thread or this thread; each
        // compareAndSet(null, ...) keeps whichever failure was recorded first.
        val error = AtomicReference<Throwable>()
        try {
            (SSLContext.getDefault().socketFactory.createSocket() as SSLSocket).use { socket ->
                val host = System.getProperty("vpn.probeHost", "www.google.com")
                // Blocking connect bounded by PROBE_TIMEOUT_MS; a failure or timeout here throws
                // and is caught below.
                socket.connect(InetSocketAddress(host, Integer.getInteger("vpn.probePort", 443)), PROBE_TIMEOUT_MS)
                // soTimeout bounds each blocking read on this socket, including those a handshake
                // makes.
                socket.soTimeout = PROBE_TIMEOUT_MS
                val probe = Thread(TaskDispatcher(19, socket, error), "data-path-probe")
                probe.start()
                // Waits at most PROBE_TIMEOUT_MS; a probe still alive after 5000 ms counts as a
                // TimeoutException unless it already recorded an error of its own.
                probe.join(PROBE_TIMEOUT_MS.toLong())
                if (probe.isAlive) error.compareAndSet(null, TimeoutException("handshake timed out"))
            }
        } catch (e: Exception) {
            // Covers socket creation and connect errors; such an error does not replace one the
            // probe already recorded.
            error.compareAndSet(null, e)
        }
        error.get()?.let { appendLog("data path probe failed for attempt ${attempt.attemptId}: $it") }
        // True only when no failure was recorded from any source.
        return error.get() == null
    }

    private fun emitStatus(status: String, error: String?, errorCode: String?, sessionId: String?) {
        // The seq increment and the lastStatus update happen together under the lock, so
        // lastStatus always holds the highest-numbered event.
        val event = synchronized(XrayVpnService::class.java) {
            StatusEvent(status, error, errorCode, sessionId, ++seq).also { lastStatus = it }
        }
        // Posted to the main thread's looper, so whichever thread called emitStatus, the event is
        // passed on from the main thread.
        Handler(Looper.getMainLooper()).post(TaskDispatcher(20, event, this))
    }
}
