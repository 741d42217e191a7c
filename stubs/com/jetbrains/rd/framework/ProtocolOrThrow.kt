// Stand-in for the RPC framework's accessor of a bound entity's protocol.
package com.jetbrains.rd.framework

/** The protocol this entity is bound to; throws when it is not bound. */
val IRdDynamic.protocolOrThrow: IProtocol
  get() = protocol ?: error("$this is not bound to a protocol")
