/*
 * Runs XrayVpnService itself under Robolectric, with consent given and a builder shadow that
 * yields a file descriptor. It checks the tunnel, the per-app lists, status events, stopping and
 * the health monitor. Before each test the probe is aimed at a loopback port with nothing
 * listening, so the health check fails unless a test supplies a server. After each test the
 * session is stopped, so static service state does not reach the next test.
 */
package com.nublime.vpn

import channel.ProxyAttempt
import hev.htproxy.TProxyService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class XrayVpnServiceTest {
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    private val loopback = InetAddress.getLoopbackAddress()

    /**
     * Binds an ephemeral port, closes the socket and returns the port number, so nothing listens
     * there afterwards unless another socket takes the port.
     */
    private fun closedPort() = ServerSocket(0, 1, loopback).use { it.localPort }

    @Before
    fun giveConsentAndPointTheProbeHere() {
        ShadowVpnService.setPrepareResult(null)
        // The builder lists live in a companion object and would otherwise keep entries from
        // earlier tests.
        ShadowVpnBuilder.allowed.clear()
        ShadowVpnBuilder.disallowed.clear()
        System.setProperty("vpn.probeHost", loopback.hostAddress)
        System.setProperty("vpn.probePort", closedPort().toString())
    }

    @After
    fun stopTheSession() {
        activity.call(0, "stopVpn")
        activity.runStartedServices()
    }

    private fun start(perAppMode: String = "off", packages: List<String> = emptyList()): String {
        val arguments = mapOf("config" to "tunnel: {}", "perAppMode" to perAppMode, "perAppPackages" to packages)
        // startVpn returns the session id at once, and runStartedServices then runs the service
        // that the call started.
        val sessionId = (activity.call(0, "startVpn", arguments).value as Map<*, *>)["sessionId"] as String
        activity.runStartedServices()
        return sessionId
    }

    /**
     * Thread ids grow with each new thread, so the largest id belongs to the monitor of the latest
     * start. maxBy throws if no monitor thread exists.
     */
    private fun newestMonitor() = Thread.getAllStackTraces().keys.filter { it.name == "health-monitor" }.maxBy { it.id }

    @Test
    fun startBuildsTheTunAndRunsTheTunnelOnIt() {
        val sessionId = start("allow", listOf("a.b"))
        assertEquals(listOf("a.b"), ShadowVpnBuilder.allowed)
        assertTrue(XrayVpnService.xrayReady)
        assertEquals(sessionId, XrayVpnService.currentSessionId)
        assertEquals("tunnel: {}", File(TProxyService.configPath).readText())
        // The tunnel was handed a descriptor that is open in this process.
        assertTrue(File("/proc/self/fd/${TProxyService.tunFd}").exists())
        assertTrue(newestMonitor().isAlive)
        // Per-app mode uses only the matching builder method, so a disallow start adds to
        // disallowed and leaves allowed as it was.
        start("disallow", listOf("c.d"))
        assertEquals(listOf("c.d"), ShadowVpnBuilder.disallowed)
        assertEquals(listOf("a.b"), ShadowVpnBuilder.allowed)
    }

    @Test
    fun statusChangesReachTheDartSideWithRisingSeq() {
        val sessionId = start()
        val events = activity.statusEvents()
        assertEquals(listOf("connecting", "connected"), events.map { it["status"] })
        // seq rises from one event to the next, and the snapshot repeats the seq of the latest
        // event.
        assertTrue(events[1]["seq"] as Long > events[0]["seq"] as Long)
        assertEquals(sessionId, events[1]["sessionId"])
        val snapshot = activity.call(0, "statusSnapshot").value as Map<*, *>
        assertEquals("connected", snapshot["status"])
        assertNull(snapshot["alert"])
        assertEquals(events[1]["seq"], snapshot["seq"])
    }

    @Test
    fun stopEndsOnlyTheNamedOrCurrentSession() {
        val sessionId = start()
        // A stop that names another session leaves the running session alone.
        activity.call(0, "stopVpn", mapOf("sessionId" to "another"))
        activity.runStartedServices()
        assertEquals(true, activity.call(0, "isRunning").value)
        activity.call(0, "stopVpn")
        activity.runStartedServices()
        assertEquals(false, activity.call(0, "isRunning").value)
        assertNull(XrayVpnService.currentSessionId)
        assertEquals(false, TProxyService.TProxyIsRunning())
        val stopped = activity.statusEvents().last()
        assertEquals("stopped", stopped["status"])
        assertEquals(sessionId, stopped["sessionId"])
    }

    @Test
    fun aFailingHealthCheckEndsTheAttemptOnce() {
        start()
        // Waits up to fifteen seconds for the monitor to end after the failing probe. It ends
        // after one loss, so exactly one healthLost event is expected.
        newestMonitor().join(15000)
        val lost = activity.statusEvents().filter { it["status"] == "healthLost" }
        assertEquals(1, lost.size)
        assertEquals("HEALTH_LOST", lost[0]["errorCode"])
        assertNotNull(XrayVpnService.lastStatus.error)
        assertFalse(XrayVpnService.xrayReady)
    }

    @Test
    fun anInterruptEndsTheMonitorButNotTheAttempt() {
        start()
        val monitor = newestMonitor()
        // An interrupted monitor exits without reporting a loss, so the attempt stays connected.
        monitor.interrupt()
        monitor.join(1000)
        assertFalse(monitor.isAlive)
        assertTrue(XrayVpnService.xrayReady)
        assertEquals("connected", XrayVpnService.lastStatus.status)
    }

    @Test
    fun theDataPathProbeNeedsATlsHandshakeWithTheProbeHost() {
        val service = Robolectric.setupService(XrayVpnService::class.java)
        val attempt = ProxyAttempt("probe", null, -1)
        // The probe port is still the closed one, so the probe fails.
        assertFalse(service.probeDataPath(attempt))

        val keyFile = File.createTempFile("probe", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-keystore", keyFile.path, "-storepass", "secret", "-alias", "probe",
            "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start().waitFor()
        // keytool generates a self-signed RSA key for CN=localhost. The same store is used as both
        // key and trust material, so both sides accept the certificate.
        val keys = KeyStore.getInstance("PKCS12").apply { keyFile.inputStream().use { load(it, "secret".toCharArray()) } }
        val context = SSLContext.getInstance("TLS")
        context.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null,
        )
        val original = SSLContext.getDefault()
        context.serverSocketFactory.createServerSocket(0, 1, loopback).use { server ->
            thread { server.accept().use { (it as SSLSocket).startHandshake() } }
            System.setProperty("vpn.probePort", server.localPort.toString())
            // Setting the default context lets the probe trust the self-signed server for this one
            // check.
            SSLContext.setDefault(context)
            try {
                assertTrue(service.probeDataPath(attempt))
            } finally {
                // Restored in finally so that later tests get the original default context back.
                SSLContext.setDefault(original)
            }
        }
    }
}
