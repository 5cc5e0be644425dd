/*
 * Serves one accepted local connection. It opens the outbound WebSocket connection, relays local
 * bytes to it as binary frames, and retries with a growing delay when connecting fails or the
 * outbound side closes. ProxyClientChannelHandler sets and clears clientChannel through user
 * events on this pipeline. Local reading starts only after the handshake completes, and each side
 * pauses reads while the other cannot keep up.
 */
package org.syrezo.rspscfproxy

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import io.netty.handler.timeout.IdleStateEvent
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Each instance holds per-connection state. The bootstrap must already carry the remote address,
 * since connect() is called with no arguments.
 */
class ProxyServerChannelHandler(private val bootstrap: Bootstrap) : SimpleChannelInboundHandler<ByteBuf>(false) {

    private companion object {

        private val logger = LoggerFactory.getLogger(ProxyServerChannelHandler::class.java)

        private const val MAX_FRAGMENT_SIZE = 65536
        
        private const val INITIAL_RECONNECT_DELAY = 1L

    }

    @Volatile
    private var clientChannel: Channel? = null
    
    /**
     * Counts in seconds and grows by one per attempt, giving waits of 1, 2 and 3 seconds; a
     * completed handshake resets it to 1.
     */
    private var reconnectDelay = INITIAL_RECONNECT_DELAY

    private fun connect(channel: Channel) {
        if (!channel.isActive) return
        logger.info("Connecting to {}...", channel.remoteAddress())
        // Only failed connects retry here; a connection that drops later is retried through
        // ProxyClientChannelClosedEvent.
        bootstrap.connect().addListener(ChannelFutureListener {
            if (!it.isSuccess) {
                logger.error("Failed to connect client", it.cause())
                reconnect(channel)
            }
        })
    }

    private fun reconnect(channel: Channel) {
        val reconnectDelayToUse = reconnectDelay++
        logger.info("Reconnecting {} in {} seconds", channel.remoteAddress(), reconnectDelayToUse)
        channel.eventLoop().schedule({
            connect(channel)
        }, reconnectDelayToUse, TimeUnit.SECONDS)
    }

    override fun channelActive(ctx: ChannelHandlerContext) {
        connect(ctx.channel())
    }

    override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
        when (evt) {
            is IdleStateEvent -> ctx.close()
            is ProxyClientHandshakeCompleteEvent -> {
                val clientChannel = evt.clientChannel
                this.clientChannel = clientChannel

                reconnectDelay = INITIAL_RECONNECT_DELAY

                // AUTO_READ was off until now, so an explicit read() starts the first read.
                ctx.read()
                ctx.channel().config().isAutoRead = true

                logger.info("Client connected: {}", clientChannel.remoteAddress())
            }
            ProxyClientChannelClosedEvent -> {
                val channel = ctx.channel()

                // Local bytes stay unread while no outbound channel exists.
                channel.config().isAutoRead = false
                clientChannel = null

                reconnect(channel)
            }
        }
    }

    override fun channelRead0(ctx: ChannelHandlerContext, msg: ByteBuf) {
        writeToClientChannel(clientChannel!!, msg)
    }

    override fun channelReadComplete(ctx: ChannelHandlerContext) {
        clientChannel!!.apply {
            flush()
            if (!isWritable) {
                // Local reads are paused until the client channel drains;
                // ProxyClientChannelHandler.channelWritabilityChanged resumes them.
                ctx.channel().config().isAutoRead = false
            }
        }
    }

    override fun channelWritabilityChanged(ctx: ChannelHandlerContext) {
        if (ctx.channel().isWritable) {
            clientChannel?.config()?.isAutoRead = true
        }
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        ctx.close()
        logger.error("Server exception caught ${ctx.channel().remoteAddress()}", cause)
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        ctx.close()

        logger.warn("Server channel inactive: {}", ctx.channel().localAddress())

        // Closing the outbound side makes it report ProxyClientChannelClosedEvent back here. The
        // scheduled connect then returns at once, because this channel is inactive.
        clientChannel?.let {
            clientChannel = null
            it.close()
        }
    }

    // Messages larger than MAX_FRAGMENT_SIZE are split into several binary frames
    private fun writeToClientChannel(clientChannel: Channel, msg: ByteBuf) {
        val msgSize = msg.readableBytes()
        if (msgSize == 0) return

        // Frames wrap slices without copying. For example, 150000 bytes become frames of 65536,
        // 65536 and 18928 bytes. Each slice is retained for its own frame, and the original
        // reference is released after the loop.
        if (msgSize > MAX_FRAGMENT_SIZE) {
            while (msg.isReadable) {
                val fragmentSize = min(msg.readableBytes(), MAX_FRAGMENT_SIZE)
                clientChannel.write(BinaryWebSocketFrame(msg.readRetainedSlice(fragmentSize)), clientChannel.voidPromise())
            }
            msg.release()
        } else {
            clientChannel.write(BinaryWebSocketFrame(msg), clientChannel.voidPromise())
        }
    }

}
