// Stand-in for the RPC platform layer's pumping of a dispatcher's queue as a plain function.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.lifetime.Lifetime

/** Runs [dispatcher]'s queued protocol work on the calling thread until [lifetime] ends. */
fun pumpProtocolQueue(dispatcher: IRdDispatcher, lifetime: Lifetime) = dispatcher.pumpProtocolQueue(lifetime)
