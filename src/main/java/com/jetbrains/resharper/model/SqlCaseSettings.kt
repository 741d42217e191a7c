/*
 * Holds eight SQL case settings (seven Int values and one Boolean) as a data class, and turns them
 * into and back from an rd buffer. The data class supplies equality, hashing and copying, and
 * print writes an indented multi-line form. Write emits the seven Ints in declaration order and
 * then the Boolean, and read takes them back in exactly that order. Nothing in the stream names
 * the fields, so reordering one side alone silently puts values into the wrong properties.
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

data class SqlCaseSettings (
    val keywordCase: Int,
    val identifierCase: Int,
    val builtInTypeCase: Int,
    val customTypeCase: Int,
    val aliasCase: Int,
    val builtInFunctionsCase: Int,
    val quotedIdentifierCase: Int,
    val originalCase: Boolean
) : IPrintable {
    
    companion object : IMarshaller<SqlCaseSettings> {
        override val _type: KClass<SqlCaseSettings> = SqlCaseSettings::class
        override val id: RdId get() = RdId(2593361714479392718L)
        
        @Suppress("DuplicatedCode")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlCaseSettings  {
            // Fields carry no tags, so position alone decides each value: if write swapped
            // keywordCase and identifierCase but read did not, writing 1 and 2 would read back as
            // keywordCase=2 and identifierCase=1.
            val keywordCase = buffer.readInt()
            val identifierCase = buffer.readInt()
            val builtInTypeCase = buffer.readInt()
            val customTypeCase = buffer.readInt()
            val aliasCase = buffer.readInt()
            val builtInFunctionsCase = buffer.readInt()
            val quotedIdentifierCase = buffer.readInt()
            // The Boolean comes last and is read with readBool, matching the writeBool call at the
            // end of write.
            val originalCase = buffer.readBool()
            // The constructor arguments are positional and follow the declaration order, which is
            // also the stream order.
            return SqlCaseSettings(keywordCase, identifierCase, builtInTypeCase, customTypeCase, aliasCase, builtInFunctionsCase, quotedIdentifierCase, originalCase)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlCaseSettings)  {
            buffer.writeInt(value.keywordCase)
            buffer.writeInt(value.identifierCase)
            buffer.writeInt(value.builtInTypeCase)
            buffer.writeInt(value.customTypeCase)
            buffer.writeInt(value.aliasCase)
            buffer.writeInt(value.builtInFunctionsCase)
            buffer.writeInt(value.quotedIdentifierCase)
            buffer.writeBool(value.originalCase)
        }
        
        
    }
    /**
     * The output opens with "SqlCaseSettings (", puts each field on its own indented line as "name
     * = value", and closes with ")".
     */
    override fun print(printer: PrettyPrinter)  {
        printer.println("SqlCaseSettings (")
        printer.indent {
            print("keywordCase = "); keywordCase.print(printer); println()
            print("identifierCase = "); identifierCase.print(printer); println()
            print("builtInTypeCase = "); builtInTypeCase.print(printer); println()
            print("customTypeCase = "); customTypeCase.print(printer); println()
            print("aliasCase = "); aliasCase.print(printer); println()
            print("builtInFunctionsCase = "); builtInFunctionsCase.print(printer); println()
            print("quotedIdentifierCase = "); quotedIdentifierCase.print(printer); println()
            print("originalCase = "); originalCase.print(printer); println()
        }
        printer.print(")")
    }
}
