// Stand-in for the host's protocol model of a tool window's id: its project's protocol id and the tool window's id.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass

data class ToolWindowComponentId(val projectId: RdProjectId, val id: String) : ComponentId() {
  companion object : IMarshaller<ToolWindowComponentId> {
    override val _type: KClass<ToolWindowComponentId> = ToolWindowComponentId::class
    override val id: RdId get() = RdId.Null.mix("ToolWindowComponentId")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      ToolWindowComponentId(RdProjectId.read(ctx, buffer), buffer.readString())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ToolWindowComponentId) {
      RdProjectId.write(ctx, buffer, value.projectId)
      buffer.writeString(value.id)
    }
  }
}
