/*
* Stand-in for one of the larger program's backend servers, which are not in this
* repository. It answers every JSON request, the gateway's "info" probe included,
* with the command name and its own port, so a reply shows which backend served it.
* */
import java.net.DatagramPacket
import java.net.DatagramSocket

import network.Request
import network.appJson

fun main(args: Array<String>) {
    serveBackend(DatagramSocket(args[0].toInt()))
}

// Answers datagrams until the socket is closed.
fun serveBackend(socket: DatagramSocket) {
    val buf = ByteArray(65507)
    while (!socket.isClosed) {
        val packet = DatagramPacket(buf, buf.size)
        try {
            socket.receive(packet)
            val reply = (try {
                val request = appJson.decodeFromString<Request>(String(packet.data, 0, packet.length))
                "{\"success\":true,\"message\":\"${request.commandName} handled by ${socket.localPort}\"}"
            } catch (e: Exception) {
                "{\"success\":false,\"message\":\"Bad request\"}"
            }).toByteArray()
            socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        } catch (e: Exception) {
            // closing the socket ends the loop
        }
    }
}
