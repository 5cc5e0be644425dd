/*
 * Builds an event loop group on the best native Netty transport this host supports: epoll first,
 * then kqueue, then NIO.
 */
package org.syrezo.rspscfproxy

import io.netty.channel.EventLoopGroup
import io.netty.channel.epoll.Epoll
import io.netty.channel.epoll.EpollEventLoopGroup
import io.netty.channel.kqueue.KQueue
import io.netty.channel.kqueue.KQueueEventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object EventLoopGroups {

    /**
     * A thread count of 0 lets Netty pick its default thread count.
     */
    @JvmStatic
    @JvmOverloads
    fun newEventLoopGroup(threads: Int = 0): EventLoopGroup =
        if (Epoll.isAvailable()) EpollEventLoopGroup(threads)
        else if (KQueue.isAvailable()) KQueueEventLoopGroup(threads)
        else NioEventLoopGroup(threads)

}
