/*
 * Carries a reason and a list of file paths to the other side as one value. The marshaller writes
 * the reason, then the list, and reads them back in that order. print renders both fields on
 * separate indented lines.
 */
package com.jetbrains.rider.model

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


/**
 * Why documents are cleaned up between tests, and the files whose caches are invalidated.
 */
data class CleanupData (
    val reason: String,
    val filesToInvalidateCaches: List<String>
) : IPrintable {
    //companion
    companion object : IMarshaller<CleanupData> {
        override val _type: KClass<CleanupData> = CleanupData::class
        /**
         * A fixed id, not one derived from the name; the other side must register the same id for
         * this type.
         */
        override val id: RdId get() = RdId(57859486219989070)

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CleanupData  {
            val reason = buffer.readString()
            // Each path is read as a string inside the list reader, matching write's per-element
            // writeString.
            val filesToInvalidateCaches = buffer.readList { buffer.readString() }
            return CleanupData(reason, filesToInvalidateCaches)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CleanupData)  {
            buffer.writeString(value.reason)
            buffer.writeList(value.filesToInvalidateCaches) { v -> buffer.writeString(v) }
        }
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("CleanupData (")
        // Fields go one per line inside the indent; the closing parenthesis goes back to the outer
        // level.
        printer.indent {
            print("reason = "); reason.print(printer); println()
            print("filesToInvalidateCaches = "); filesToInvalidateCaches.print(printer); println()
        }
        printer.print(")")
    }
}
