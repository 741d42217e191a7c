package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.IRdBindable
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.ISignal
import kotlin.reflect.KClass

/** The content of a backend options page; each kind of page has its own subtype (bound with the page, so its parts talk to the backend). */
abstract class OptionsPageContentBase : RdBindableBase() {
  private val _reset = RdSignal(FrameworkMarshallers.Void)

  /** Fired by the front end to have the backend put the page's values back as saved. */
  val reset: ISignal<Unit> get() = _reset

  init {
    bindableChildren.add("reset" to _reset)
  }

  override fun deepClone(): IRdBindable = throw UnsupportedOperationException("${javaClass.simpleName} can't be cloned")

  companion object : IAbstractDeclaration<OptionsPageContentBase> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): OptionsPageContentBase {
      buffer.readByteArrayRaw(ByteArray(size))
      return UnknownOptionsPageContent(unknownId)
    }
  }
}

/** A page content of a kind this side does not know. */
class UnknownOptionsPageContent(val unknownId: RdId) : OptionsPageContentBase()

/** A loaded backend options page, and the words a settings search finds it by. */
data class OptionsPageInfo(val content: OptionsPageContentBase, val searchableKeywords: SearchableKeywords = EmptyKeywords()) : RdBindableBase() {
  init {
    bindableChildren.add("content" to content)
  }

  override fun deepClone() = OptionsPageInfo(content.deepClone() as OptionsPageContentBase, searchableKeywords)

  companion object : IMarshaller<OptionsPageInfo> {
    private val contentSerializer = AbstractPolymorphic(OptionsPageContentBase)
    private val keywordsSerializer = AbstractPolymorphic(SearchableKeywords)
    override val _type: KClass<OptionsPageInfo> = OptionsPageInfo::class
    override val id: RdId get() = RdId(-6460381213412546870)
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): OptionsPageInfo {
      val id = RdId.read(buffer)
      return OptionsPageInfo(contentSerializer.read(ctx, buffer), keywordsSerializer.read(ctx, buffer)).also { it.identify(ReadEntityIdentities, id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: OptionsPageInfo) {
      value.rdid.write(buffer)
      contentSerializer.write(ctx, buffer, value.content)
      keywordsSerializer.write(ctx, buffer, value.searchableKeywords)
    }
  }
}
