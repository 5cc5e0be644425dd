package org.syrezo.rspscfproxy

import io.netty.channel.Channel
import io.netty.channel.epoll.EpollEventLoopGroup
import io.netty.channel.epoll.EpollServerSocketChannel
import io.netty.channel.epoll.EpollSocketChannel
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.GameServerStandIn
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.random.Random

/** Runs the library as a game client does, against the stand-in game server from stubs/. */
class ProxyServerTest {

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Connects a plain socket to the channel's local port; reads give up after [timeoutMillis]. */
    private fun connect(channel: Channel, timeoutMillis: Int = 15_000) =
        Socket("127.0.0.1", (channel.localAddress() as InetSocketAddress).port).apply { soTimeout = timeoutMillis }

    private fun Socket.send(bytes: ByteArray) = getOutputStream().write(bytes)

    private fun Socket.receive(size: Int) = ByteArray(size).also { DataInputStream(getInputStream()).readFully(it) }

    private fun Socket.echo(text: String): String {
        send(text.toByteArray())
        return String(receive(text.length))
    }

    @Test
    fun `opens one local endpoint per host and port`() {
        val port = freePort()
        val channel = ProxyServer.getProxyChannel("localhost", port)
        val address = channel.localAddress() as InetSocketAddress

        assertEquals("127.0.0.1", address.address.hostAddress)
        assertNotEquals(0, address.port)
        assertSame(channel, ProxyServer.getProxyChannel("localhost", port))
        assertNotSame(channel, ProxyServer.getProxyChannel("localhost", freePort()))
    }

    @Test
    fun `relays messages in order and large writes whole`() {
        val port = freePort()
        GameServerStandIn(port).use {
            connect(ProxyServer.getProxyChannel("localhost", port)).use { socket ->
                socket.send("first".toByteArray())
                socket.send("second".toByteArray())
                assertEquals("firstsecond", String(socket.receive(11)))

                val large = Random.nextBytes(300_000)
                socket.send(large)
                assertArrayEquals(large, socket.receive(large.size))
            }
        }
    }

    @Test
    fun `keeps what was sent until the server can be reached`() {
        val port = freePort()
        connect(ProxyServer.getProxyChannel("localhost", port)).use { socket ->
            socket.send("early".toByteArray())
            Thread.sleep(2_000)
            GameServerStandIn(port).use {
                assertEquals("early", String(socket.receive(5)))
            }
        }
    }

    @Test
    fun `reconnects the same local socket after the server restarts`() {
        val port = freePort()
        connect(ProxyServer.getProxyChannel("localhost", port)).use { socket ->
            GameServerStandIn(port).use { assertEquals("before", socket.echo("before")) }
            GameServerStandIn(port).use { assertEquals("after", socket.echo("after")) }
        }
    }

    @Test
    fun `closes the local socket after 30 seconds without traffic`() {
        val port = freePort()
        GameServerStandIn(port).use {
            connect(ProxyServer.getProxyChannel("localhost", port), timeoutMillis = 45_000).use { socket ->
                assertEquals("ping", socket.echo("ping"))
                val start = System.nanoTime()
                assertEquals(-1, socket.getInputStream().read())
                assertTrue(System.nanoTime() - start > 25_000_000_000L)
            }
        }
    }

    @Test
    fun `picks one transport for groups and channels`() {
        val group = EventLoopGroups.newEventLoopGroup()
        try {
            assertTrue(group is EpollEventLoopGroup)
        } finally {
            group.shutdownGracefully()
        }
        assertEquals(EpollServerSocketChannel::class.java, SocketChannels.serverSocketChannelClass())
        assertEquals(EpollSocketChannel::class.java, SocketChannels.socketChannelClass())
    }

}
