/*
 * Declares a state with no fields, a subtype of BulbTestStateInfo, with a marshaller that writes
 * nothing and reads back a new instance under a fixed RdId. Equality depends on class alone, so
 * any two instances are equal and share the hash code 0.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass


/**
 * The bulb items are not collected yet.
 */
class NotReadyTestState : BulbTestStateInfo() {
    //companion
    companion object : IMarshaller<NotReadyTestState> {
        override val _type: KClass<NotReadyTestState> = NotReadyTestState::class
        override val id: RdId get() = RdId(-8867883545398947249)

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): NotReadyTestState  {
            // Write puts nothing in the buffer, so read consumes nothing. Each read yields a fresh
            // instance that is still equal to all others.
            return NotReadyTestState()
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NotReadyTestState)  {
        }
    }
    //equals trait: all instances are equal
    override fun equals(other: Any?): Boolean = other != null && other.javaClass == javaClass
    /**
     * A constant hash keeps hashCode consistent with equals, since all instances compare equal.
     */
    override fun hashCode(): Int = 0
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("NotReadyTestState (")
        printer.indent {
        }
        printer.print(")")
    }
    /**
     * Prints on a single line. The empty indent block leaves only the class name and the
     * parentheses.
     */
    override fun toString(): String = PrettyPrinter().singleLine().also { print(it) }.toString()
}
