// Stand-in for the host's protocol model of a project's id, the same on both sides.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import kotlin.reflect.KClass

data class RdProjectId(val value: String) : IPrintable {
  companion object : IMarshaller<RdProjectId> {
    override val _type: KClass<RdProjectId> = RdProjectId::class
    override val id: RdId get() = RdId.Null.mix("RdProjectId")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdProjectId(buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProjectId) = buffer.writeString(value.value)
  }
}
