package com.jetbrains.rider.model.inspections

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.resharper.model.RdTextRange
import kotlin.reflect.KClass

/** The warning to suppress on the backend: its range in the document, the IDE's tool id and the backend's severity id. */
data class RdIdeaInspectionBackendSuppressionDataConstant(val range: RdTextRange, val ideaToolId: String, val resharperSeverityId: String)

/** Sent with a backend action: the warning the action is to suppress. */
data class InspectionBackendSuppressionTimestampModel(val range: RdTextRange, val ideaToolId: String, val resharperSeverityId: String) : ActionTimestampModel() {
  companion object : IMarshaller<InspectionBackendSuppressionTimestampModel> {
    override val _type: KClass<InspectionBackendSuppressionTimestampModel> = InspectionBackendSuppressionTimestampModel::class
    override val id: RdId get() = RdId.Null.mix("InspectionBackendSuppressionTimestampModel")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      InspectionBackendSuppressionTimestampModel(RdTextRange.read(ctx, buffer), buffer.readString(), buffer.readString())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: InspectionBackendSuppressionTimestampModel) {
      RdTextRange.write(ctx, buffer, value.range)
      buffer.writeString(value.ideaToolId)
      buffer.writeString(value.resharperSeverityId)
    }
  }
}
