// Does the game client's part: asks the library for a local endpoint to the wss server and talks
// plain TCP to it. Arguments: host, port, then the words to send.
package example

import org.syrezo.rspscfproxy.ProxyServer
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val host = args[0]
    val port = args[1].toInt()
    // The next line checks by identity that asking again for the same host and port returns this
    // very channel object.
    val channel = ProxyServer.getProxyChannel(host, port)
    println("Same channel on the second call: ${ProxyServer.getProxyChannel(host, port) === channel}")
    val localAddress = channel.localAddress() as InetSocketAddress
    println("Local endpoint: $localAddress")

    Socket(localAddress.address, localAddress.port).use { socket ->
        socket.soTimeout = 10_000
        val input = DataInputStream(socket.getInputStream())
        for (word in args.drop(2)) {
            val sent = word.toByteArray()
            socket.getOutputStream().write(sent)
            // Expects exactly as many bytes back as were sent, as from a server that echoes each
            // message; readFully waits until the buffer is full.
            val received = ByteArray(sent.size)
            try {
                input.readFully(received)
            } catch (e: SocketTimeoutException) {
                println("No reply to $word within 10 seconds")
                break
            }
            println("Sent $word, received ${String(received)}")
        }
    }
    exitProcess(0)
}
