/*
 * A UDP gateway that forwards each client datagram to one alive backend, chosen round-robin, and
 * relays the backend's reply to the client. Four reader threads receive on the shared listening
 * socket and hand copies of packets to processingPool as ProxyTask. Each ProxyTask sends through
 * its own short-lived socket, then queues a SendTask on senderPool to reply through the listening
 * socket. The backends list is read by every task while discovery replaces entries and health
 * probes flip isAlive. start() blocks its caller until interrupted, and stop() closes the socket
 * so the readers exit.
 */
package core

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.RecursiveAction
import java.util.concurrent.RecursiveTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import network.Request
import network.appJson

class GatewayManager(
    private val listenPort: Int,
    private val backendsConfig: String,
    private val healthCheckIntervalMs: Long = 5_000L,
    private val discoveryIntervalMs: Long = 15_000L,
    private val probeTimeoutMs: Int = 2_000
) {
    /**
     * Copy-on-write, so tasks can iterate and filter it while discovery removes and adds entries.
     */
    private val backends = CopyOnWriteArrayList<BackendServer>()
    private val socket = DatagramSocket(listenPort)
    private val roundRobinCounter = AtomicInteger(0)

    private val readerPool = Executors.newFixedThreadPool(4)
    private val processingPool = ForkJoinPool(Runtime.getRuntime().availableProcessors())
    private val senderPool = ForkJoinPool(Runtime.getRuntime().availableProcessors())
    private val healthPool = Executors.newScheduledThreadPool(2)
    private val discoveryPool = Executors.newSingleThreadScheduledExecutor()

    fun start() {
        println("[Gateway] Listening on port $listenPort")
        println("[Gateway] Backend config: $backendsConfig")

        // Discovery runs before the first health check so that the initial probe pass covers the
        // resolved backends.
        discoverBackends()
        startHealthChecks()
        startDiscovery()

        repeat(4) {
            readerPool.submit { readLoop() }
        }

        try {
            Thread.currentThread().join()
        } catch (e: InterruptedException) {
            // interrupted
        }
    }

    private fun resolveBackends(): List<BackendServer> {
        // With a comma, each entry is taken as a literal host:port pair. Without one, the host is
        // resolved through DNS and every returned address gets the same port.
        return if (backendsConfig.contains(",")) {
            backendsConfig.split(",").map {
                val (host, port) = it.trim().split(":")
                BackendServer(host, port.toInt())
            }
        } else {
            val (hostname, portStr) = backendsConfig.split(":")
            val port = portStr.toInt()
            try {
                val addresses = InetAddress.getAllByName(hostname)
                addresses.map { BackendServer(it.hostAddress, port) }
            } catch (e: Exception) {
                println("[Gateway] DNS resolution failed for $hostname: ${e.message}")
                // Returning an empty list makes discoverBackends keep the current backends instead
                // of clearing them.
                emptyList()
            }
        }
    }

    private fun discoverBackends() {
        val resolved = resolveBackends()
        // An empty result, such as a failed DNS lookup, leaves the existing list unchanged.
        if (resolved.isEmpty()) return

        val existingByAddr = backends.associateBy { "${it.host}:${it.port}" }

        val newBackends = resolved.filter { "${it.host}:${it.port}" !in existingByAddr }
        // This counts only backends that were already known and alive; newly found ones are not
        // probed until the next scheduled health check.
        val aliveCount = resolved.count { existingByAddr["${it.host}:${it.port}"]?.isAlive == true }

        resolved.forEach { newB ->
            existingByAddr["${newB.host}:${newB.port}"]?.let { newB.isAlive = it.isAlive }
        }

        // Drops any backend whose host:port no longer appears in the resolved set.
        backends.removeAll { existing ->
            val resolvedKeys = resolved.map { "${it.host}:${it.port}" }.toSet()
            "${existing.host}:${existing.port}" !in resolvedKeys
        }

        backends.addAllAbsent(newBackends)

        if (newBackends.isNotEmpty()) {
            println("[Gateway] Discovered ${newBackends.size} new backend(s): ${newBackends.joinToString()}")
        }
        println("[Gateway] Backends: ${backends.size} total, $aliveCount alive")
    }

    private fun startDiscovery() {
        // The first run is delayed one interval because start() has already run discovery once.
        discoveryPool.scheduleAtFixedRate(
            { discoverBackends() }, discoveryIntervalMs, discoveryIntervalMs, TimeUnit.MILLISECONDS
        )
    }

    private fun startHealthChecks() {
        println("[Gateway] Initial health check...")
        backends.forEach { probeServer(it) }
        val alive = backends.filter { it.isAlive }
        println("[Gateway] Alive: $alive")

        healthPool.scheduleAtFixedRate({
            backends.forEach { probeServer(it) }
        }, healthCheckIntervalMs, healthCheckIntervalMs, TimeUnit.MILLISECONDS)
    }

    private fun probeServer(backend: BackendServer) {
        val wasAlive = backend.isAlive
        val alive = try {
            // Any reply that arrives within probeTimeoutMs marks the backend alive. Its content is
            // not checked, and a timeout or send error marks it dead.
            val probe = appJson.encodeToString(Request("info", token = "no token")).toByteArray()
            DatagramSocket().use { bs ->
                bs.soTimeout = probeTimeoutMs
                bs.send(DatagramPacket(probe, probe.size, InetAddress.getByName(backend.host), backend.port))
                // largest possible UDP payload
                val buf = ByteArray(65507)
                bs.receive(DatagramPacket(buf, buf.size))
                true
            }
        } catch (e: Exception) {
            false
        }
        backend.isAlive = alive
        // Logs only on a state change, not on every probe.
        if (wasAlive != backend.isAlive) {
            println("[Gateway] $backend -> ${if (backend.isAlive) "UP" else "DOWN"}")
        }
    }

    private fun pickBackend(): BackendServer? {
        val alive = backends.filter { it.isAlive }
        if (alive.isEmpty()) return null
        // floorMod keeps the index non-negative after the counter wraps past Int.MAX_VALUE. For
        // example, counter 7 with 3 alive backends gives index 1.
        val idx = Math.floorMod(roundRobinCounter.getAndIncrement(), alive.size)
        return alive[idx]
    }

    private fun readLoop() {
        val buf = ByteArray(65507)
        while (!socket.isClosed) {
            try {
                val packet = DatagramPacket(buf, buf.size)
                socket.receive(packet)
                // The copy is needed because buf is reused by this thread's next receive and would
                // overwrite the bytes before the task runs.
                val data = packet.data.copyOf(packet.length)
                processingPool.submit(ProxyTask(data, packet.address, packet.port))
            } catch (e: Exception) {
                if (!socket.isClosed) println("[Gateway] Read error: ${e.message}")
            }
        }
    }

    inner class ProxyTask(
        private val data: ByteArray,
        private val clientAddress: InetAddress,
        private val clientPort: Int
    ) : RecursiveTask<Unit>() {
        override fun compute() {
            val backend = pickBackend()
            if (backend == null) {
                val err = "{\"success\":false,\"message\":\"No alive servers\"}"
                senderPool.submit(SendTask(err.toByteArray(), clientAddress, clientPort))
                return
            }
            val commandName = try {
                // The command name is used only for logging. The raw bytes are forwarded whether
                // or not they parse.
                appJson.decodeFromString<Request>(String(data)).commandName
            } catch (e: Exception) {
                "?"
            }
            println("[Gateway] '$commandName' from $clientAddress:$clientPort → $backend")
            try {
                // A fresh socket per request means the next datagram it receives is taken as this
                // request's reply. A timeout throws into the catch below.
                DatagramSocket().use { bs ->
                    bs.soTimeout = probeTimeoutMs
                    bs.send(DatagramPacket(data, data.size, InetAddress.getByName(backend.host), backend.port))
                    val respBuf = ByteArray(65507)
                    val respPacket = DatagramPacket(respBuf, respBuf.size)
                    bs.receive(respPacket)
                    senderPool.submit(SendTask(respPacket.data.copyOf(respPacket.length), clientAddress, clientPort))
                }
            } catch (e: Exception) {
                println("[Gateway] Backend $backend failed: ${e.message}")
                // Marking the failed backend dead excludes it from pickBackend, so the resubmitted
                // task picks another backend. Retries continue until none are alive.
                backend.isAlive = false
                val fallback = pickBackend()
                if (fallback != null) {
                    processingPool.submit(ProxyTask(data, clientAddress, clientPort))
                } else {
                    val err = "{\"success\":false,\"message\":\"All backends unavailable\"}"
                    senderPool.submit(SendTask(err.toByteArray(), clientAddress, clientPort))
                }
            }
        }
    }

    inner class SendTask(
        private val bytes: ByteArray,
        private val address: InetAddress,
        private val port: Int
    ) : RecursiveAction() {
        override fun compute() {
            try {
                val packet = DatagramPacket(bytes, bytes.size, address, port)
                // Serialises sends from concurrent SendTasks on the shared socket.
                synchronized(socket) { // replies go out through the shared listening socket
                    socket.send(packet)
                }
            } catch (e: Exception) {
                println("[Gateway] Send error: ${e.message}")
            }
        }
    }

    fun stop() {
        println("[Gateway] Shutting down...")
        // Closing the socket first makes blocked receives throw, and the isClosed check then ends
        // each read loop without logging. Processing and sender pools use shutdown rather than
        // shutdownNow, so queued tasks still run, but their sends fail and are logged.
        socket.close()
        readerPool.shutdownNow()
        processingPool.shutdown()
        senderPool.shutdown()
        healthPool.shutdownNow()
        discoveryPool.shutdownNow()
    }
}
