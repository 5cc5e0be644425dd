/*
 * Builds the pipeline for the outbound connection to the wss endpoint. It holds an idle timeout,
 * then TLS to the URI's host and port, then HTTP codec and aggregation for the upgrade response,
 * then the WebSocket client handshake, and finally the relay handler.
 */
package org.syrezo.rspscfproxy

import io.netty.channel.ChannelInitializer
import io.netty.channel.socket.SocketChannel
import io.netty.handler.codec.http.EmptyHttpHeaders
import io.netty.handler.codec.http.HttpClientCodec
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler
import io.netty.handler.codec.http.websocketx.WebSocketVersion
import io.netty.handler.ssl.SslContext
import io.netty.handler.timeout.IdleStateHandler
import java.net.URI
import java.util.concurrent.TimeUnit

class ProxyClientChannelInitializer(
    private val sslContext: SslContext,
    private val timeoutMillis: Long,
    private val uri: URI,
    private val handler: ProxyClientChannelHandler
) : ChannelInitializer<SocketChannel>() {

    override fun initChannel(ch: SocketChannel) {
        // After timeoutMillis with no reads or writes, an all-idle event fires, and
        // ProxyClientChannelHandler closes the channel. Both the aggregated HTTP content and
        // WebSocket frames are capped at 65536 bytes.
        ch.pipeline()
            .addLast(IdleStateHandler(true, 0, 0, timeoutMillis, TimeUnit.MILLISECONDS))
            .addLast(sslContext.newHandler(ch.alloc(), uri.host, uri.port))
            .addLast(HttpClientCodec())
            .addLast(HttpObjectAggregator(65536))
            .addLast(
                WebSocketClientProtocolHandler(
                    WebSocketClientHandshakerFactory.newHandshaker(
                        uri,
                        WebSocketVersion.V13, null, true,
                        EmptyHttpHeaders.INSTANCE,
                        65536
                    )
                )
            )
            .addLast(handler)
    }

}
