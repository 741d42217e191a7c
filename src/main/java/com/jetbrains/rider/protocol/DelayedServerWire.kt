/*
 * Wraps a socket server wire so that message delivery starts only through
 * startRealDeliveringMessages, which logs the wire id before starting the real wire.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.framework.IWire
import com.jetbrains.rd.framework.IWireWithDelayedDelivery
import com.jetbrains.rd.framework.SocketWire

public class DelayedServerWire(public val realWire: SocketWire.Server) : IWire by realWire, IWireWithDelayedDelivery {
    public fun startRealDeliveringMessages() {
        Logger.getInstance(DelayedServerWire::class.java).info("Start delivering messages for wire: ${realWire.id}")
        realWire.startDeliveringMessages()
    }

    /**
     * With error-level deprecation, calls on this type don't compile, and calls through the
     * interface do nothing.
     */
    @Deprecated("Use startRealDeliveringMessages", ReplaceWith("startRealDeliveringMessages"), level = DeprecationLevel.ERROR)
    public override fun startDeliveringMessages() {
    }
}
