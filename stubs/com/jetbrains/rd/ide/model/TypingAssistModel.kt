// Stand-in for the host's protocol model of typing assistance of a solution: a typed key the backend only observes
// (readonlyType) or applies itself while the front end waits (emulateType).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.util.reactive.ISignal

/** A key typed at [timestamp] (the typing's number); [nanoTime] is when. */
data class TypeData(val char: Char, val isCompletionTerminator: Boolean, val timestamp: Int, val nanoTime: Long) {
  companion object : IMarshaller<TypeData> by FrameworkMarshallers.create(TypeData::class,
    { b -> TypeData(b.readInt().toChar(), b.readBoolean(), b.readInt(), b.readLong()) },
    { b, v -> b.writeInt(v.char.code); b.writeBoolean(v.isCompletionTerminator); b.writeInt(v.timestamp); b.writeLong(v.nanoTime) })
}

class TypingAssistModel private constructor(
  private val _readonlyType: RdSignal<TypeData>,
  private val _emulateType: RdCall<TypeData, Unit?>
) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(TypeData)
    }

    const val serializationHash = -8830046113127702515L
  }

  override val serializersOwner: ISerializersOwner get() = TypingAssistModel
  override val serializationHash: Long get() = TypingAssistModel.serializationHash

  /** A key the front end has typed itself; the backend only learns of it. */
  val readonlyType: ISignal<TypeData> get() = _readonlyType

  /** A key the backend types into its document; answered when done. */
  val emulateType: IRdCall<TypeData, Unit?> get() = _emulateType

  init {
    bindableChildren.add("readonlyType" to _readonlyType)
    bindableChildren.add("emulateType" to _emulateType)
  }

  internal constructor() : this(RdSignal(TypeData), RdCall(TypeData, nullable(FrameworkMarshallers.Void)))

  override fun deepClone() = TypingAssistModel()
}

val Solution.typingAssistModel: TypingAssistModel
  get() = getOrCreateExtension(TypingAssistModel::class) { TypingAssistModel() }

@JvmName("typingAssistModelOf")
fun Solution.getTypingAssistModel(): TypingAssistModel = typingAssistModel
