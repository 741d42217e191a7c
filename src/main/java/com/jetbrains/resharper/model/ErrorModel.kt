/*
 * Carries an error's message and stack trace as a value the rd protocol can send. The companion is
 * its marshaller and writes both fields as two strings in a fixed order. print renders the value
 * for debugging.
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

data class ErrorModel (
    val message: String,
    val stacktrace: String
    ) : IPrintable {
    //companion
    
    companion object : IMarshaller<ErrorModel> {
        override val _type: KClass<ErrorModel> = ErrorModel::class
        /**
         * ExternalServicesState registers a lazy marshaller under this same id for this class, so
         * the two numbers must stay equal.
         */
        override val id: RdId get() = RdId(17497739249147508L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ErrorModel  {
            // Fields are read in the order write emits them, so changing only one side breaks
            // decoding.
            val message = buffer.readString()
            val stacktrace = buffer.readString()
            return ErrorModel(message, stacktrace)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ErrorModel)  {
            buffer.writeString(value.message)
            buffer.writeString(value.stacktrace)
        }
        
        
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("ErrorModel (")
        printer.indent {
            print("message = "); message.print(printer); println()
            print("stacktrace = "); stacktrace.print(printer); println()
        }
        printer.print(")")
    }
}
