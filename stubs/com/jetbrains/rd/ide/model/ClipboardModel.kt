// Stand-in for the host's protocol model of the clipboard: the text the front end puts there, for the other side.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import kotlin.reflect.KClass

/** The clipboard's [text]; [caretTexts] are the texts of each caret when several were copied at once. */
data class ClipboardContent(val text: String, val caretTexts: List<String>, val isPlainText: Boolean) {
  companion object : IMarshaller<ClipboardContent> {
    override val _type: KClass<ClipboardContent> = ClipboardContent::class
    override val id: RdId get() = RdId.Null.mix("ClipboardContent")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      ClipboardContent(buffer.readString(), buffer.readList { buffer.readString() }, buffer.readBoolean())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ClipboardContent) {
      buffer.writeString(value.text)
      buffer.writeList(value.caretTexts) { buffer.writeString(it) }
      buffer.writeBoolean(value.isPlainText)
    }
  }
}

class ClipboardModel private constructor(private val _content: RdOptionalProperty<ClipboardContent>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(ClipboardContent)
    }

    fun create(lifetime: Lifetime, protocol: IProtocol): ClipboardModel = ClipboardModel()

    const val serializationHash = -6120376920846712137L
  }

  override val serializersOwner: ISerializersOwner get() = ClipboardModel
  override val serializationHash: Long get() = ClipboardModel.serializationHash

  val content: IOptProperty<ClipboardContent> get() = _content

  init {
    bindableChildren.add("content" to _content)
  }

  private constructor() : this(RdOptionalProperty(ClipboardContent))

  /**
   * The clone is a new model with no content, whereas deepClone in rd's generated models copies
   * each member together with its value.
   */
  override fun deepClone() = ClipboardModel()
}

val IProtocol.clipboardModel: ClipboardModel
  get() = getOrCreateExtension(ClipboardModel::class) { ClipboardModel.create(lifetime, this) }
