package org.syrezo.rspscfproxy

/** Fired when client connection is inactive */
@Suppress("NOTHING_TO_INLINE")
internal object ProxyClientChannelClosedEvent
