/*
 * Holds one piece of text together with two display flags, grayed and italic, and converts it to
 * and from an rd buffer through the companion marshaller. It also prints itself as a multi-line,
 * indented listing of its three fields.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class SqlLookupItemTailFragment (
    val text: kotlin.String,
    val isGrayed: kotlin.Boolean,
    val isItalic: kotlin.Boolean
) : IPrintable {
    /**
     * The companion is the marshaller for this type. read must consume the fields in exactly the
     * order write emits them (text, isGrayed, isItalic), or every later value is misread.
     */
    companion object : IMarshaller<SqlLookupItemTailFragment> {
        override val _type: KClass<SqlLookupItemTailFragment> = SqlLookupItemTailFragment::class
        /**
         * The getter builds a new RdId from the same fixed constant on each access.
         */
        override val id: RdId get() = RdId(-6485056854311750232)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlLookupItemTailFragment {
            val text = buffer.readString()
            val isGrayed = buffer.readBool()
            val isItalic = buffer.readBool()
            return SqlLookupItemTailFragment(text, isGrayed, isItalic)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlLookupItemTailFragment)  {
            buffer.writeString(value.text)
            buffer.writeBool(value.isGrayed)
            buffer.writeBool(value.isItalic)
        }
        
        
    }
    /**
     * Prints a header line, then one indented line per field, then a closing parenthesis with no
     * trailing newline, so a caller can continue on the same line.
     */
    override fun print(printer: PrettyPrinter)  {
        printer.println("SqlLookupItemTailFragment (")
        printer.indent {
            print("text = "); text.print(printer); println()
            print("isGrayed = "); isGrayed.print(printer); println()
            print("isItalic = "); isItalic.print(printer); println()
        }
        printer.print(")")
    }
}
