// Stand-in for the host's protocol model of a colour with its alpha.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass

data class RgbaColor(val red: Int, val green: Int, val blue: Int, val alpha: Int) {
  companion object : IMarshaller<RgbaColor> {
    override val _type: KClass<RgbaColor> = RgbaColor::class
    override val id: RdId get() = RdId.Null.mix("RgbaColor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RgbaColor(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RgbaColor) {
      buffer.writeInt(value.red)
      buffer.writeInt(value.green)
      buffer.writeInt(value.blue)
      buffer.writeInt(value.alpha)
    }
  }
}
