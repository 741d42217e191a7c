// Stand-in for the host's protocol model of a dialog the backend describes: a title, its content control and the result the user gives.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.ISignal
import kotlin.reflect.KClass

enum class BeDialogResult { OK, Cancel }

class BeDialog private constructor(val title: String, val content: BeControl, private val _result: RdSignal<BeDialogResult>) : BeControl() {
  constructor(title: String, content: BeControl) : this(title, content, RdSignal(Result))

  /** Fired once, with how the user closed the dialog. */
  val result: ISignal<BeDialogResult> get() = _result

  init {
    bindableChildren.add("content" to content)
    bindableChildren.add("result" to _result)
  }

  override fun deepClone() = BeDialog(title, content.deepClone() as BeControl)

  private object Result : IMarshaller<BeDialogResult> {
    override val _type: KClass<BeDialogResult> = BeDialogResult::class
    override val id: RdId get() = RdId.Null.mix("BeDialogResult")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = BeDialogResult.values()[buffer.readInt()]
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeDialogResult) = buffer.writeInt(value.ordinal)
  }

  companion object : IMarshaller<BeDialog> {
    override val _type: KClass<BeDialog> = BeDialog::class
    override val id: RdId get() = RdId.Null.mix("BeDialog")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BeDialog {
      val rdid = RdId.read(buffer)
      return BeDialog(buffer.readString(), ctx.serializers.readPolymorphic(ctx, buffer, BeControl)).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeDialog) {
      value.rdid.write(buffer)
      buffer.writeString(value.title)
      ctx.serializers.writePolymorphic(ctx, buffer, value.content)
    }
  }
}
