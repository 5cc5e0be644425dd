/*
 * Relays binary WebSocket frames from the outbound WebSocket connection into the local server
 * channel, and reports that connection's lifecycle to the server channel's pipeline. Backpressure
 * works both ways. When the server channel fills up, this channel stops auto-reading. When this
 * channel drains, the server channel resumes reading. Handshake completion and closure reach
 * ProxyServerChannelHandler as user events.
 */
package org.syrezo.rspscfproxy

import io.netty.channel.Channel
import io.netty.channel.ChannelHandler.Sharable
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler.ClientHandshakeStateEvent
import io.netty.handler.timeout.IdleStateEvent
import org.slf4j.LoggerFactory

/**
 * Only the fixed server channel is stored, so the instance carries no state that changes per read.
 */
@Sharable
class ProxyClientChannelHandler(private val serverChannel: Channel) : SimpleChannelInboundHandler<BinaryWebSocketFrame>(false) {

    private companion object {

        private val logger = LoggerFactory.getLogger(ProxyClientChannelHandler::class.java)

    }

    override fun channelRead0(ctx: ChannelHandlerContext, msg: BinaryWebSocketFrame) {
        // Auto-release is off in the constructor, so the frame's buffer is handed on without a
        // copy, and the write on the server channel takes ownership of it.
        serverChannel.write(msg.content(), serverChannel.voidPromise())
    }

    override fun channelReadComplete(ctx: ChannelHandlerContext) {
        serverChannel.apply {
            flush()
            if (!isWritable) {
                // Reading stays paused until the server channel drains;
                // ProxyServerChannelHandler.channelWritabilityChanged turns it back on.
                ctx.channel().config().isAutoRead = false
            }
        }
    }

    /**
     * The server channel resumes reading once this channel drains below its low water mark.
     */
    override fun channelWritabilityChanged(ctx: ChannelHandlerContext) {
        if (ctx.channel().isWritable) {
            serverChannel.config().isAutoRead = true
        }
    }

    override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
        when (evt) {
            is IdleStateEvent -> ctx.close()
            ClientHandshakeStateEvent.HANDSHAKE_COMPLETE -> {
                // This lets the server handler store this channel and start reading local bytes.
                serverChannel.pipeline().fireUserEventTriggered(ProxyClientHandshakeCompleteEvent(ctx.channel()))
            }
            ClientHandshakeStateEvent.HANDSHAKE_TIMEOUT -> ctx.close()
        }
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        ctx.close()
        logger.error("Client exception caught ${ctx.channel().localAddress()}", cause)
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        ctx.close()
        // The server handler answers by disabling its reads, clearing its client reference and
        // scheduling a reconnect.
        serverChannel.pipeline().fireUserEventTriggered(ProxyClientChannelClosedEvent)
    }

}
