/*
 * Describes one state a bulb test can observe, as a subtype of BulbTestStateInfo that carries two
 * Boolean flags. Its marshaller writes the flags as two Booleans in declaration order, and print
 * shows each flag on an indented line.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass


/**
 * The bulb items are collected; the flags tell how, which may still make them unusable for a test.
 */
data class ReadyTestState (
    val createdWithHighlighterUnderCaret: Boolean,
    val uponInvalidatedDaemon: Boolean
) : BulbTestStateInfo() {
    //companion
    companion object : IMarshaller<ReadyTestState> {
        override val _type: KClass<ReadyTestState> = ReadyTestState::class
        /**
         * A fixed id for this subtype. Wherever BulbTestStateInfo values are read by type id, this
         * value selects this marshaller, so both sides must share it.
         */
        override val id: RdId get() = RdId(-139483967026244388)

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ReadyTestState  {
            // Both values are bare Booleans, so their order is all that tells them apart. Swapping
            // these reads, or the writes below, would compile and silently exchange the flags.
            val createdWithHighlighterUnderCaret = buffer.readBool()
            val uponInvalidatedDaemon = buffer.readBool()
            return ReadyTestState(createdWithHighlighterUnderCaret, uponInvalidatedDaemon)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ReadyTestState)  {
            buffer.writeBool(value.createdWithHighlighterUnderCaret)
            buffer.writeBool(value.uponInvalidatedDaemon)
        }
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("ReadyTestState (")
        printer.indent {
            print("createdWithHighlighterUnderCaret = "); createdWithHighlighterUnderCaret.print(printer); println()
            print("uponInvalidatedDaemon = "); uponInvalidatedDaemon.print(printer); println()
        }
        printer.print(")")
    }
}
