/*
 * Holds a language as a name plus an ISO code and moves it over the rd protocol. The companion
 * marshaller writes name and then isoCode as two strings and reads them back in that order. The
 * print method lists both fields in an indented block.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class DetectedLanguage (
    val name: String,
    val isoCode: String
) : IPrintable {


    override fun print(printer: PrettyPrinter)  {
        printer.println("DetectedLanguage (")
        printer.indent {
            print("name = "); name.print(printer); println()
            print("isoCode = "); isoCode.print(printer); println()
        }
        printer.print(")")
    }
    companion object : IMarshaller<DetectedLanguage> {
        override val _type: KClass<DetectedLanguage> = DetectedLanguage::class

        /**
         * Constant type identifier, rebuilt on each access with the same value.
         */
        override val id: RdId get() = RdId(3283517771464452653)

        /**
         * The order must mirror write: the first string is name and the second is isoCode, so
         * swapping them would silently exchange the two values.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): DetectedLanguage {
            val name = buffer.readString()
            val isoCode = buffer.readString()
            return DetectedLanguage(name, isoCode)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: DetectedLanguage)  {
            buffer.writeString(value.name)
            buffer.writeString(value.isoCode)
        }


    }
}
