// Stand-in for the RPC framework's secure string: a secret (a password) carried as a value of its own type.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass

/** A secret string; printing it does not show the contents. */
class RdSecureString(val contents: String) {
  override fun equals(other: Any?) = other is RdSecureString && other.contents == contents
  override fun hashCode() = contents.hashCode()
  override fun toString() = "RdSecureString"

  /** Goes as a plain string on the loopback wire. */
  companion object : IMarshaller<RdSecureString> {
    override val _type: KClass<*> = RdSecureString::class
    override val id: RdId = RdId(7)
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdSecureString(buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdSecureString) = buffer.writeString(value.contents)
  }
}
