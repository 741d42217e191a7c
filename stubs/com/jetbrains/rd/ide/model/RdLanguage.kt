// Stand-in for the host's protocol model of a language, as the models carry it.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import kotlin.reflect.KClass

/** A language named by its id. */
data class RdLanguage(val id: String) : IPrintable {
  companion object : IMarshaller<RdLanguage> {
    override val _type: KClass<RdLanguage> = RdLanguage::class
    override val id: RdId get() = RdId.Null.mix("RdLanguage")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdLanguage(buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdLanguage) = buffer.writeString(value.id)
  }
}
