package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.IRdBindable
import com.jetbrains.rd.framework.base.RdBindableBase
import kotlin.reflect.KClass

/** The content of a backend options page; each kind of page has its own subtype (bound with the page, so its parts talk to the backend). */
abstract class OptionsPageContentBase : RdBindableBase() {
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

/** A loaded backend options page. */
data class OptionsPageInfo(val content: OptionsPageContentBase) : RdBindableBase() {
  init {
    bindableChildren.add("content" to content)
  }

  override fun deepClone() = OptionsPageInfo(content.deepClone() as OptionsPageContentBase)

  companion object : IMarshaller<OptionsPageInfo> {
    private val contentSerializer = AbstractPolymorphic(OptionsPageContentBase)
    override val _type: KClass<OptionsPageInfo> = OptionsPageInfo::class
    override val id: RdId get() = RdId(-6460381213412546870)
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): OptionsPageInfo {
      val id = RdId.read(buffer)
      return OptionsPageInfo(contentSerializer.read(ctx, buffer)).also { it.identify(ReadEntityIdentities, id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: OptionsPageInfo) {
      value.rdid.write(buffer)
      contentSerializer.write(ctx, buffer, value.content)
    }
  }
}
