/*
 * Bundles two lists from one SQL analysis, syntax-highlighting items and inspection items, and
 * carries them over an rd buffer. Write emits the syntax list first and the inspection list
 * second, and read restores them in that same order. Each element is handed to its own item type's
 * read or write, so this class depends on those item marshallers staying symmetric.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class SqlCompleteAnalysisResult (
    val syntaxHighlightings: List<SqlSyntaxHighlightingResultItem>,
    val inspectionResults: List<SqlInspectionHighlightingResultItem>
) : IPrintable {
    
    companion object : IMarshaller<SqlCompleteAnalysisResult> {
        override val _type: KClass<SqlCompleteAnalysisResult> = SqlCompleteAnalysisResult::class
        override val id: RdId get() = RdId(-4927608386092220851L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlCompleteAnalysisResult  {
            // readList takes an element count and then calls the lambda once per element; each
            // call must use up exactly one whole item, or the inspection list that follows is
            // misread.
            val syntaxHighlightings = buffer.readList { SqlSyntaxHighlightingResultItem.read(ctx, buffer) }
            val inspectionResults = buffer.readList { SqlInspectionHighlightingResultItem.read(ctx, buffer) }
            return SqlCompleteAnalysisResult(syntaxHighlightings, inspectionResults)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlCompleteAnalysisResult)  {
            // The list length is written before the elements, so an empty list round-trips as an
            // empty list.
            buffer.writeList(value.syntaxHighlightings) { v -> SqlSyntaxHighlightingResultItem.write(ctx, buffer, v) }
            buffer.writeList(value.inspectionResults) { v -> SqlInspectionHighlightingResultItem.write(ctx, buffer, v) }
        }
        
        
    }
    /**
     * Both lists are printed through the list print extension, nested inside the indented block.
     */
    override fun print(printer: PrettyPrinter)  {
        printer.println("SqlCompleteAnalysisResult (")
        printer.indent {
            print("syntaxHighlightings = "); syntaxHighlightings.print(printer); println()
            print("inspectionResults = "); inspectionResults.print(printer); println()
        }
        printer.print(")")
    }
}
