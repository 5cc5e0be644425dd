package org.syrezo.rspscfproxy

/** Fired when client connection is inactive */
internal object ProxyClientChannelClosedEvent
