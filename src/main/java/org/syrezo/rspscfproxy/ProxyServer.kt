package org.syrezo.rspscfproxy

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.WriteBufferWaterMark
import io.netty.handler.codec.http2.Http2SecurityUtil
import io.netty.handler.ssl.ApplicationProtocolConfig
import io.netty.handler.ssl.OpenSsl
import io.netty.handler.ssl.SslContext
import io.netty.handler.ssl.SslContextBuilder
import io.netty.handler.ssl.SslProvider
import io.netty.handler.ssl.SupportedCipherSuiteFilter
import java.net.URI
import kotlin.jvm.JvmStatic

object ProxyServer {

    private val uriToChannel = mutableMapOf<String, Channel>()

    private val sslContext = SslContextBuilder.forClient()
        .sslProvider(if (OpenSsl.isAvailable()) SslProvider.OPENSSL else SslProvider.JDK)
        .sessionCacheSize(1000)
        .sessionTimeout(300)
        .ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)
        .applicationProtocolConfig(
            ApplicationProtocolConfig(
                ApplicationProtocolConfig.Protocol.ALPN,
                ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
                "http/1.1"
            )
        )
        .build()

    private val socketChannelClass = SocketChannels.socketChannelClass()

    private val parentEventLoopGroup = EventLoopGroups.newEventLoopGroup(1)
    private val childEventLoopGroup = EventLoopGroups.newEventLoopGroup()

    private const val TIMEOUT_MILLIS = 30_000L

    /**
     * A channel becomes unwritable above 2 MiB of pending writes and writable again below 128 KiB;
     * the relay handlers pause and resume reads on these changes.
     */
    private val writeBufferWaterMark = WriteBufferWaterMark(1024 * 128, 1024 * 1024 * 2)

    /**
     * Accepted connections start with AUTO_READ off, so no local bytes are read before the
     * outbound WebSocket handshake completes.
     */
    private val bootstrap = ServerBootstrap()
        .group(parentEventLoopGroup, childEventLoopGroup)
        .channel(SocketChannels.serverSocketChannelClass())
        .option(ChannelOption.SO_BACKLOG, 1024).childOption(ChannelOption.AUTO_READ, false)
        .childOption(ChannelOption.TCP_NODELAY, true)
        .childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, TIMEOUT_MILLIS.toInt())
        .childOption(ChannelOption.SO_RCVBUF, 65536)
        .childOption(ChannelOption.SO_SNDBUF, 65536)
        .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, writeBufferWaterMark)

    @JvmStatic
    fun getProxyChannel(hostName: String, hostPort: Int): Channel {
        val uri = "wss://$hostName:$hostPort"
        uriToChannel[uri]?.let { return it }

        // The shared bootstrap's childHandler is replaced before each bind. Port 0 asks the OS for
        // a free port, and sync blocks until the listener is bound.
        val proxyChannel = bootstrap
            .childHandler(
                ProxyServerChannelInitializer(
                    sslContext, childEventLoopGroup, socketChannelClass, TIMEOUT_MILLIS, writeBufferWaterMark, URI(uri)
                )
            ).bind("127.0.0.1", 0)
            .sync()
            .channel()

        uriToChannel[uri] = proxyChannel
        return proxyChannel
    }

}
