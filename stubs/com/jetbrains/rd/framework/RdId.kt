// Stand-in for the RPC framework's entity ids and the id sources of the two sides of a protocol.
package com.jetbrains.rd.framework

import java.util.concurrent.atomic.AtomicLong

/** Names an entity on both sides of a protocol. Ids derived by [mix] from the same names are equal on both sides. */
data class RdId(val hash: Long) {
  val isNull: Boolean get() = hash == 0L

  fun mix(tail: String): RdId {
    var h = hash
    for (c in tail) h = h * 31 + c.code
    return RdId(h)
  }

  fun mix(tail: Long): RdId = RdId(hash * 31 + tail)

  fun write(buffer: AbstractBuffer) = buffer.writeLong(hash)

  override fun toString() = hash.toString()

  companion object {
    val Null = RdId(0)

    fun read(buffer: AbstractBuffer) = RdId(buffer.readLong())
  }
}

/** Which side of a protocol hands out ids: the two kinds never hand out the same one. */
enum class IdKind { Client, Server }

interface IIdentities {
  /** A fresh id for an entity made at run time under [parent]. */
  fun next(parent: RdId): RdId
}

class Identities(val kind: IdKind) : IIdentities {
  // odd numbers on the client side, even ones on the server side
  private val counter = AtomicLong(if (kind == IdKind.Client) 1 else 2)

  override fun next(parent: RdId): RdId = parent.mix(counter.getAndAdd(2) + (1L shl 40))
}
