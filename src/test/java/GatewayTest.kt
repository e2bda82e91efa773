/*
 * Exercises a GatewayManager over loopback UDP against stub backends that run serveBackend in this
 * process. Each helper starts its socket or gateway on a daemon thread and adds a shutdown action
 * to stops, which the AfterTest hook runs in reverse, so later registrations stop first. ask sends
 * one datagram and waits up to five seconds for one reply. Stub replies name the serving backend's
 * port, so each assertion shows which backend answered.
 */
import core.GatewayManager

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class GatewayTest {
    private val stops = mutableListOf<() -> Unit>()

    @AfterTest
    fun stopAll() = stops.reversed().forEach { it() }

    private fun freePort() = DatagramSocket(0).use { it.localPort }

    // a stand-in backend; closing its socket makes it stop answering
    private fun backend(port: Int = 0): DatagramSocket {
        val socket = DatagramSocket(port)
        thread(isDaemon = true) { serveBackend(socket) }
        stops += { socket.close() }
        return socket
    }

    // built as Main builds it; start() blocks, so it runs on its own thread
    private fun gateway(backends: String, healthCheckIntervalMs: Long = 60_000): Int {
        val port = freePort()
        val gateway = GatewayManager(
            listenPort = port,
            backendsConfig = backends,
            probeTimeoutMs = 300,
            healthCheckIntervalMs = healthCheckIntervalMs
        )
        val runner = thread(isDaemon = true) { gateway.start() }
        // stop() follows start()'s return, so no reader is still being submitted
        stops += { runner.interrupt(); runner.join(); gateway.stop() }
        return port
    }

    private fun ask(port: Int, payload: String = """{"commandName":"info","token":"t"}"""): String =
        DatagramSocket().use { client ->
            client.soTimeout = 5_000
            val bytes = payload.toByteArray()
            client.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), port))
            // 65507 is the largest UDP payload over IPv4, so no reply is cut short.
            val reply = DatagramPacket(ByteArray(65507), 65507)
            client.receive(reply)
            String(reply.data, 0, reply.length)
        }

    private fun handledBy(backend: DatagramSocket) =
        """{"success":true,"message":"info handled by ${backend.localPort}"}"""

    private val noAlive = """{"success":false,"message":"No alive servers"}"""

    @Test
    fun answersNoAliveServersWhenNoBackendAnswers() {
        val port = gateway("localhost:${freePort()},localhost:${freePort()}")
        assertEquals(noAlive, ask(port))
    }

    @Test
    fun relaysRepliesRoundRobin() {
        val a = backend()
        val b = backend()
        val port = gateway("localhost:${a.localPort},localhost:${b.localPort}")
        // Three sequential requests to two backends are expected to go a, b, a.
        assertEquals(listOf(handledBy(a), handledBy(b), handledBy(a)), List(3) { ask(port) })
    }

    @Test
    fun failsOverThenReportsAllBackendsUnavailable() {
        val a = backend()
        val b = backend()
        val port = gateway("localhost:${a.localPort},localhost:${b.localPort}")
        // With a's socket closed, the test expects b to serve the request, then a different
        // message from noAlive once b is closed too.
        a.close()
        assertEquals(handledBy(b), ask(port))
        b.close()
        assertEquals("""{"success":false,"message":"All backends unavailable"}""", ask(port))
    }

    @Test
    fun healthCheckBringsBackendUp() {
        val backendPort = freePort()
        val port = gateway("localhost:$backendPort", healthCheckIntervalMs = 200)
        assertEquals(noAlive, ask(port))
        val a = backend(backendPort)
        // 1500 ms spans about seven 200 ms health-check intervals.
        Thread.sleep(1_500)
        assertEquals(handledBy(a), ask(port))
    }

    @Test
    fun singleEntryIsResolvedThroughDns() {
        val a = backend()
        assertEquals(handledBy(a), ask(gateway("localhost:${a.localPort}")))
        // The .invalid name never resolves, so this gateway has no alive backend even though the
        // port is served.
        assertEquals(noAlive, ask(gateway("no-such-host.invalid:${a.localPort}")))
    }

    @Test
    fun forwardsUndecodablePayload() {
        val a = backend()
        val port = gateway("localhost:${a.localPort}")
        // The stub answers non-JSON with "Bad request", so this reply shows that the gateway
        // passed the payload on.
        assertEquals("""{"success":false,"message":"Bad request"}""", ask(port, "not json"))
    }

    @Test
    fun stopFreesListeningPort() {
        val port = gateway("localhost:${freePort()}")
        assertEquals(noAlive, ask(port))
        stopAll()
        // the readers' blocked receives end just after close() returns, and only then is the port free
        repeat(20) { runCatching { return DatagramSocket(port).close() }; Thread.sleep(100) }
        DatagramSocket(port).close()
    }
}
