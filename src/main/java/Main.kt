/*
 * Starts a gateway on the port from the first argument or 9090, with backends from the BACKENDS
 * variable or three local defaults, and stops it at JVM shutdown.
 */
import core.GatewayManager

import java.net.SocketException

@Throws(SocketException::class)
fun main(args: Array<String>) {
    // A non-numeric first argument makes toInt throw NumberFormatException.
    val listenPort = if (args.isNotEmpty()) args[0].toInt() else 9090

    val backendsStr:String = System.getenv("BACKENDS") ?: "localhost:8080,localhost:8081,localhost:8082"

    //create gateway manager instance
    val gateway = GatewayManager(
        listenPort = listenPort,
        backendsConfig = backendsStr,
        probeTimeoutMs = 5000,
        healthCheckIntervalMs = 7000
    )

    Runtime.getRuntime().addShutdownHook(Thread { gateway.stop() })

    gateway.start()
}
