/*
 * Carries a source path and a link path as one protocol value. Its companion marshaller writes and
 * reads the two strings in the same order, and print lays both fields out in indented form.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass


/**
 * A symbolic link to make: the link path pointing at the source path.
 */
data class SymLinkArg (
    val source: String,
    val link: String
) : IPrintable {
    //companion
    companion object : IMarshaller<SymLinkArg> {
        override val _type: KClass<SymLinkArg> = SymLinkArg::class
        /**
         * A fixed numeric id, not one mixed from the type name like the ids of the other value
         * types.
         */
        override val id: RdId get() = RdId(2300757890985813)

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SymLinkArg  {
            // Source is read before link, matching write. Both are plain strings, so swapping the
            // order would go unnoticed.
            val source = buffer.readString()
            val link = buffer.readString()
            return SymLinkArg(source, link)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SymLinkArg)  {
            buffer.writeString(value.source)
            buffer.writeString(value.link)
        }
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // Prints each field on its own indented line between the opening and closing parentheses.
        printer.println("SymLinkArg (")
        printer.indent {
            print("source = "); source.print(printer); println()
            print("link = "); link.print(printer); println()
        }
        printer.print(")")
    }
}
