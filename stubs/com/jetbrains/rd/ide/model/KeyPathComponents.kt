// Stand-in for the host's protocol model of a settings path ("Section/Sub/Name"), the key of a settings value.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

data class KeyPathComponents(val rawKey: String) : IPrintable {
  override fun print(printer: PrettyPrinter) {
    printer.print("KeyPathComponents ($rawKey)")
  }

  companion object : IMarshaller<KeyPathComponents> {
    override val _type: KClass<KeyPathComponents> = KeyPathComponents::class
    override val id: RdId get() = RdId.Null.mix("KeyPathComponents")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = KeyPathComponents(buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: KeyPathComponents) = buffer.writeString(value.rawKey)
  }
}
