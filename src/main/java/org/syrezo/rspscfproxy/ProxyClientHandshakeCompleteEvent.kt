package org.syrezo.rspscfproxy

import io.netty.channel.Channel

/** Fired when the initial client handshake with the server is complete */
data class ProxyClientHandshakeCompleteEvent(val clientChannel: Channel)
