// Stand-in for the host's protocol model of a popup placed at a point of an editor (the focused one when no editor is named).
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.popups.RdPopupWindowContextBase
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import kotlin.reflect.KClass

/** [x] and [y] are in the editor's content component. */
data class RdEditorScreenPositionPopupWindowContext(val textControlId: TextControlId?, val x: Int, val y: Int) : RdPopupWindowContextBase() {
  companion object : IMarshaller<RdEditorScreenPositionPopupWindowContext> {
    override val _type: KClass<RdEditorScreenPositionPopupWindowContext> = RdEditorScreenPositionPopupWindowContext::class
    override val id: RdId get() = RdId.Null.mix("RdEditorScreenPositionPopupWindowContext")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RdEditorScreenPositionPopupWindowContext(buffer.readNullable { TextControlId.read(ctx, buffer) }, buffer.readInt(), buffer.readInt())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdEditorScreenPositionPopupWindowContext) {
      buffer.writeNullable(value.textControlId) { TextControlId.write(ctx, buffer, it) }
      buffer.writeInt(value.x)
      buffer.writeInt(value.y)
    }
  }
}
