// Stand-in for the host's protocol model of parameter info: the backend shows the signatures of the call at a text
// control's caret (each signature's text and the ranges of its parameters in it) with the parameter the caret is in.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.resharper.model.RdTextRange

/** One signature of the called method: its parameter list as text, and where each parameter stands in it. */
data class ParameterInfoSignature(val text: String, val parameterRanges: List<RdTextRange>) {
  companion object : ISerializer<ParameterInfoSignature> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      ParameterInfoSignature(buffer.readString(), buffer.readList { RdTextRange.read(ctx, buffer) })

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ParameterInfoSignature) {
      buffer.writeString(value.text)
      buffer.writeList(value.parameterRanges) { RdTextRange.write(ctx, buffer, it) }
    }
  }
}

/** The parameter info of the call at [offset] of a text control: its signatures and the index of the parameter the offset is in. */
data class ParameterInfoSession(val textControl: TextControlId, val offset: Int, val signatures: List<ParameterInfoSignature>, val currentParameter: Int) {
  companion object : ISerializer<ParameterInfoSession> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      ParameterInfoSession(TextControlId.read(ctx, buffer), buffer.readInt(), buffer.readList { ParameterInfoSignature.read(ctx, buffer) }, buffer.readInt())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ParameterInfoSession) {
      TextControlId.write(ctx, buffer, value.textControl)
      buffer.writeInt(value.offset)
      buffer.writeList(value.signatures) { ParameterInfoSignature.write(ctx, buffer, it) }
      buffer.writeInt(value.currentParameter)
    }
  }
}

class ParameterInfoHostModel private constructor(private val _show: RdSignal<ParameterInfoSession>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}
  }

  override val serializersOwner: ISerializersOwner get() = ParameterInfoHostModel
  override val serializationHash: Long get() = 4280113764412036911L

  /** The backend shows parameter info in a text control. */
  val show: ISignal<ParameterInfoSession> get() = _show

  init {
    bindableChildren.add("show" to _show)
  }

  internal constructor() : this(RdSignal(ParameterInfoSession))

  override fun deepClone() = ParameterInfoHostModel()
}

val Solution.parameterInfoHostModel: ParameterInfoHostModel
  get() = getOrCreateExtension(ParameterInfoHostModel::class) { ParameterInfoHostModel() }
