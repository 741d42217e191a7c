// Stand-in for the host's protocol model of where to open a file: the offset to put the caret at, if any.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import kotlin.reflect.KClass

data class RdOpenFileDescriptor(val docOffset: Int?) {
  companion object : IMarshaller<RdOpenFileDescriptor> {
    override val _type: KClass<RdOpenFileDescriptor> = RdOpenFileDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdOpenFileDescriptor")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdOpenFileDescriptor(buffer.readNullable { buffer.readInt() })
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdOpenFileDescriptor) = buffer.writeNullable(value.docOffset) { buffer.writeInt(it) }
  }
}
