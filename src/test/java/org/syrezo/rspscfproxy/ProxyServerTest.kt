/*
 * Checks the proxy library both from outside and from inside. Most tests call
 * ProxyServer.getProxyChannel, connect a plain TCP socket to the returned channel's local port,
 * and talk to GameServerStandIn, which echoes every binary frame, so whatever is sent must come
 * back unchanged. The framing and backpressure tests skip the network: they join the two handlers
 * on EmbeddedChannels and drive reads and writability by hand. Several tests wait on the wall
 * clock and on socket timeouts, so a run takes well over half a minute.
 */
package org.syrezo.rspscfproxy

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.channel.epoll.EpollEventLoopGroup
import io.netty.channel.epoll.EpollServerSocketChannel
import io.netty.channel.epoll.EpollSocketChannel
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.GameServerStandIn
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.random.Random

/** Runs the library as a game client does, against the stand-in game server from stubs/. */
class ProxyServerTest {

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Connects a plain socket to the channel's local port; reads give up after [timeoutMillis]. */
    private fun connect(channel: Channel, timeoutMillis: Int = 15_000) =
        Socket("127.0.0.1", (channel.localAddress() as InetSocketAddress).port).apply { soTimeout = timeoutMillis }

    private fun Socket.send(bytes: ByteArray) = getOutputStream().write(bytes)

    /**
     * DataInputStream adds no buffering of its own, so a fresh wrapper on each call loses no
     * bytes, and readFully gathers exactly size bytes across however many TCP reads they arrive
     * in.
     */
    private fun Socket.receive(size: Int) = ByteArray(size).also { DataInputStream(getInputStream()).readFully(it) }

    private fun Socket.echo(text: String): String {
        send(text.toByteArray())
        // Reads back text.length bytes, which matches the bytes sent only for single-byte
        // characters such as the ASCII words used here.
        return String(receive(text.length))
    }

    /** A local channel and a WebSocket channel joined through both handlers, as after a handshake. */
    private fun joinedHandlers(): Pair<EmbeddedChannel, EmbeddedChannel> {
        val local = EmbeddedChannel()
        val webSocket = EmbeddedChannel(ProxyClientChannelHandler(local))
        local.pipeline().addLast(ProxyServerChannelHandler(Bootstrap()))
        // The event hands the WebSocket channel to the server handler; the framing test shows that
        // local reads are then forwarded to it.
        local.pipeline().fireUserEventTriggered(ProxyClientHandshakeCompleteEvent(webSocket))
        return local to webSocket
    }

    /** Marks the channel (un)writable and runs the writability event that this queues. */
    private fun EmbeddedChannel.writable(writable: Boolean) {
        // Index 1 is one of the user-defined writability bits, so this flips writability without
        // filling the outbound buffer.
        unsafe().outboundBuffer().setUserDefinedWritability(1, writable)
        runPendingTasks()
    }

    @Test
    fun `opens one local endpoint per host and port`() {
        val port = freePort()
        val channel = ProxyServer.getProxyChannel("localhost", port)
        val address = channel.localAddress() as InetSocketAddress

        assertEquals("127.0.0.1", address.address.hostAddress)
        assertNotEquals(0, address.port)
        // The same host and port must reuse the cached channel, while a different port must get a
        // new one.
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
                // TCP may merge or split the two writes, so reading 5 + 6 = 11 bytes checks their
                // order without relying on message boundaries.
                assertEquals("firstsecond", String(socket.receive(11)))

                // 300,000 bytes is more than four 65,536-byte frames, so the reply only matches if
                // every chunk arrives in order.
                val large = Random.nextBytes(300_000)
                socket.send(large)
                assertArrayEquals(large, socket.receive(large.size))
            }
        }
    }

    @Test
    fun `splits a read over 64 KiB into frames and releases it`() {
        val (local, webSocket) = joinedHandlers()
        val read = Unpooled.wrappedBuffer(ByteArray(150_000))
        local.writeInbound(read)

        // Each frame is released once it has been measured, so the EmbeddedChannel leaks no
        // buffers.
        val sizes = List(3) { webSocket.readOutbound<BinaryWebSocketFrame>().run { content().readableBytes().also { release() } } }
        // 150,000 = 65,536 + 65,536 + 18,928, so the read becomes two full 64 KiB frames and a
        // remainder.
        assertEquals(listOf(65536, 65536, 18928), sizes)
        // A reference count of zero shows that the handler released the input buffer after copying
        // it into frames.
        assertEquals(0, read.refCnt())
    }

    @Test
    fun `stops reading the sending side while the other side is backed up`() {
        val (local, webSocket) = joinedHandlers()
        // With the WebSocket side backed up, a read on the local side must switch off local
        // auto-read while the WebSocket side keeps reading, and writability coming back must
        // switch it on again.
        webSocket.writable(false)
        local.writeInbound(Unpooled.wrappedBuffer(byteArrayOf(1)))
        assertFalse(local.config().isAutoRead)
        assertTrue(webSocket.config().isAutoRead)
        webSocket.writable(true)
        assertTrue(local.config().isAutoRead)

        // The same rule runs the other way: a backed-up local side must pause reading from the
        // WebSocket.
        local.writable(false)
        webSocket.writeInbound(BinaryWebSocketFrame(Unpooled.wrappedBuffer(byteArrayOf(2))))
        assertFalse(webSocket.config().isAutoRead)
        assertTrue(local.config().isAutoRead)
        local.writable(true)
        assertTrue(webSocket.config().isAutoRead)

        // Once the WebSocket closes, the local side stays unread until a new one is up.
        local.pipeline().fireUserEventTriggered(ProxyClientChannelClosedEvent)
        local.writable(false)
        local.writable(true)
        assertFalse(local.config().isAutoRead)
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
    fun `stops reconnecting once the local socket closes`() {
        val port = freePort()
        // Nothing listens on the port while the local socket is open for 500 ms; afterwards the
        // test listens there itself, and an accept that times out after 4 seconds shows that no
        // further attempts arrive.
        connect(ProxyServer.getProxyChannel("localhost", port)).use { Thread.sleep(500) }
        ServerSocket(port).use { server ->
            server.soTimeout = 4_000
            assertThrows<SocketTimeoutException> { server.accept() }
        }
    }

    @Test
    fun `closes the local socket after 30 seconds without traffic`() {
        val port = freePort()
        GameServerStandIn(port).use {
            // The read timeout is raised above 30 seconds so the socket outlasts the idle limit
            // instead of timing out first.
            connect(ProxyServer.getProxyChannel("localhost", port), timeoutMillis = 45_000).use { socket ->
                assertEquals("ping", socket.echo("ping"))
                val start = System.nanoTime()
                assertEquals(-1, socket.getInputStream().read())
                // Read returning -1 means the proxy closed the connection; requiring more than 25
                // seconds leaves 5 seconds of slack and still catches an early close.
                assertTrue(System.nanoTime() - start > 25_000_000_000L)
            }
        }
    }

    @Test
    fun `picks one transport for groups and channels`() {
        val group = EventLoopGroups.newEventLoopGroup()
        try {
            // These assertions assume that epoll is available, as on Linux, and that the group and
            // both channel classes come from the same transport.
            assertTrue(group is EpollEventLoopGroup)
        } finally {
            // Shutting down in finally stops the group's threads even when the assertion fails.
            group.shutdownGracefully()
        }
        assertEquals(EpollServerSocketChannel::class.java, SocketChannels.serverSocketChannelClass())
        assertEquals(EpollSocketChannel::class.java, SocketChannels.socketChannelClass())
    }

}
