/*
 * Picks channel classes for the best transport the runtime supports: native epoll first, then
 * native kqueue, falling back to NIO.
 */
package org.syrezo.rspscfproxy

import io.netty.channel.Channel
import io.netty.channel.ServerChannel
import io.netty.channel.epoll.Epoll
import io.netty.channel.epoll.EpollServerSocketChannel
import io.netty.channel.epoll.EpollSocketChannel
import io.netty.channel.kqueue.KQueue
import io.netty.channel.kqueue.KQueueServerSocketChannel
import io.netty.channel.kqueue.KQueueSocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.channel.socket.nio.NioSocketChannel

object SocketChannels {
	
	/**
	 * Checks run in the same order as socketChannelClass, so server and client classes come from
	 * one transport.
	 */
	@JvmStatic fun serverSocketChannelClass() : Class<out ServerChannel> =
		if (Epoll.isAvailable()) EpollServerSocketChannel::class.java
		else if (KQueue.isAvailable()) KQueueServerSocketChannel::class.java
		else NioServerSocketChannel::class.java
	
	/**
	 * NIO is the fallback when neither native library loads, since it needs only the JDK.
	 */
	@JvmStatic fun socketChannelClass() : Class<out Channel> =
		if (Epoll.isAvailable()) EpollSocketChannel::class.java
		else if (KQueue.isAvailable()) KQueueSocketChannel::class.java
		else NioSocketChannel::class.java
	
}
