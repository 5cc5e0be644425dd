/*
 * Prepares, for each accepted inbound socket, an outbound client bootstrap aimed at the URI's host
 * and port, then installs idle detection and the server-side handler on the inbound pipeline. The
 * bootstrap is built but not connected here; it is handed to ProxyServerChannelHandler, while the
 * outbound side's ProxyClientChannelHandler holds the inbound channel, so each end can reach the
 * other. One timeout value drives the connect timeout, the idle check and the client initializer.
 */
package org.syrezo.rspscfproxy

import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption.CONNECT_TIMEOUT_MILLIS
import io.netty.channel.ChannelOption.SO_RCVBUF
import io.netty.channel.ChannelOption.SO_SNDBUF
import io.netty.channel.ChannelOption.TCP_NODELAY
import io.netty.channel.ChannelOption.WRITE_BUFFER_WATER_MARK
import io.netty.channel.EventLoopGroup
import io.netty.channel.WriteBufferWaterMark
import io.netty.channel.socket.SocketChannel
import io.netty.handler.ssl.SslContext
import io.netty.handler.timeout.IdleStateHandler

import java.net.URI
import java.util.concurrent.TimeUnit.MILLISECONDS

class ProxyServerChannelInitializer(
	private val sslContext: SslContext,
	private val eventLoopGroup: EventLoopGroup,
	private val socketChannelClass: Class<out Channel>,
	private val timeoutMillis: Long,
	private val writeBufferWaterMark: WriteBufferWaterMark,
	private val uri: URI
) : ChannelInitializer<SocketChannel>() {

	override fun initChannel(ch: SocketChannel) {
		// A new bootstrap per inbound channel lets each outbound handler be bound to its own
		// inbound channel.
		val bootstrap = Bootstrap()
			.group(eventLoopGroup)
			.channel(socketChannelClass)
			.option(TCP_NODELAY, true)
			.option(CONNECT_TIMEOUT_MILLIS, timeoutMillis.toInt())
			.option(SO_RCVBUF, 65_536)
			.option(SO_SNDBUF, 65_536)
			.option(WRITE_BUFFER_WATER_MARK, writeBufferWaterMark)
			.handler(
				ProxyClientChannelInitializer(
					sslContext,
					timeoutMillis,
					uri,
					ProxyClientChannelHandler(ch)
				)
			)
			.remoteAddress(uri.host, uri.port)

		// Reader and writer idle checks are disabled (0); the channel counts as idle after
		// timeoutMillis with neither reads nor writes, and observeOutput=true lets slow but
		// progressing writes count as activity.
		ch.pipeline()
			.addLast(IdleStateHandler(true, 0, 0, timeoutMillis, MILLISECONDS))
			.addLast(ProxyServerChannelHandler(bootstrap))
	}

}
