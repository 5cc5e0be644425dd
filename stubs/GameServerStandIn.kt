// Stand-in for the game's server, which is a host and is not rebuilt here: a wss endpoint on
// 127.0.0.1 that sends each binary frame back as it came. Its TLS key is stubs/localhost.p12.
package stubs

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandler.Sharable
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.group.DefaultChannelGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import io.netty.handler.ssl.SslContextBuilder
import io.netty.util.concurrent.GlobalEventExecutor
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory

/** Listens on 127.0.0.1 at [port] once constructed; [close] stops it and drops its connections. */
class GameServerStandIn(port: Int) : AutoCloseable {

    private val group = NioEventLoopGroup()
    private val connections = DefaultChannelGroup(GlobalEventExecutor.INSTANCE)
    private val channel: Channel

    init {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/localhost.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        val sslContext = SslContextBuilder.forServer(keyManagers).build()
        channel = ServerBootstrap()
            .group(group)
            .channel(NioServerSocketChannel::class.java)
            .childHandler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    connections.add(ch)
                    ch.pipeline()
                        .addLast(sslContext.newHandler(ch.alloc()))
                        .addLast(HttpServerCodec())
                        .addLast(HttpObjectAggregator(65536))
                        .addLast(WebSocketServerProtocolHandler("/"))
                        .addLast(Echo)
                }
            })
            .bind("127.0.0.1", port)
            .sync()
            .channel()
    }

    override fun close() {
        channel.close().sync()
        connections.close().sync()
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).sync()
    }

    @Sharable
    private object Echo : SimpleChannelInboundHandler<BinaryWebSocketFrame>() {

        override fun channelRead0(ctx: ChannelHandlerContext, msg: BinaryWebSocketFrame) {
            ctx.writeAndFlush(msg.retain())
        }

    }

}

/** Runs the stand-in on the port given as the first argument until the process is stopped. */
fun main(args: Array<String>) {
    val port = args[0].toInt()
    GameServerStandIn(port)
    println("Stand-in game server listening on wss://127.0.0.1:$port/")
}
