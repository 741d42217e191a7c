/*
 * Exposes one call through which a caller waits on the highlighters of a document, an editor or
 * both. The model is a solution extension, which the getter at the end creates once per solution.
 * The companion registers the concrete document-id types so that the polymorphic document id in
 * the argument can be read. EnsureHighlightersAreProcessedArgs writes each of its two ids behind a
 * null flag, and it sends the document id through a polymorphic serializer that puts the concrete
 * type's id first.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

/**
 * Lets the backend wait until the front end shows the highlighters it has sent for a document and an editor.
 */
class RiderDaemonSynchronizationModel private constructor(
    private val _ensureHighlightersAreProcessed: RdCall<EnsureHighlightersAreProcessedArgs, Unit>
) : RdExtBase() {
    companion object : ISerializersOwner {
        /** The kinds of document id the front end gives its documents. */
        override fun registerSerializersCore(serializers: ISerializers) {
            // Registering both subtypes lets the polymorphic serializer find a reader for the type
            // id that comes before each document id; a subtype that was not registered would fail
            // to read.
            serializers.register(RdFrontendDocumentId)
            serializers.register(RdProjectFileDocumentId)
        }

        /** Made on the solution as its protocol extension listeners are told of it. */
        @JvmStatic
        fun create(lifetime: Lifetime, solution: Solution): RiderDaemonSynchronizationModel = RiderDaemonSynchronizationModel()

        /**
         * This value is checked against the other side's value when the extension binds, and the
         * two must match.
         */
        const val serializationHash = 4470245378164101193L
    }
    override val serializersOwner: ISerializersOwner get() = RiderDaemonSynchronizationModel
    override val serializationHash: Long get() = RiderDaemonSynchronizationModel.serializationHash

    /** Answered once the markup of the document, then of the editor, is flushed. */
    val ensureHighlightersAreProcessed: RdCall<EnsureHighlightersAreProcessedArgs, Unit> get() = _ensureHighlightersAreProcessed

    init {
        bindableChildren.add("ensureHighlightersAreProcessed" to _ensureHighlightersAreProcessed)
    }

    internal constructor() : this(RdCall<EnsureHighlightersAreProcessedArgs, Unit>(EnsureHighlightersAreProcessedArgs, FrameworkMarshallers.Void))

    /**
     * Prints only the model's name, not its call.
     */
    override fun print(printer: PrettyPrinter) {
        printer.print("RiderDaemonSynchronizationModel")
    }

    override fun deepClone(): RiderDaemonSynchronizationModel = RiderDaemonSynchronizationModel(
        _ensureHighlightersAreProcessed.deepClonePolymorphic()
    )
}

/**
 * Builds the model through the constructor on first access and returns the same instance on later
 * accesses; the companion's create is not on this path.
 */
val Solution.riderDaemonSynchronizationModel get() = getOrCreateExtension(RiderDaemonSynchronizationModel::class) { RiderDaemonSynchronizationModel() }

/** The document and the editor whose highlighters are to be shown; either may be absent. */
data class EnsureHighlightersAreProcessedArgs(val documentId: RdDocumentId?, val editorId: TextControlId?) : IPrintable {
    companion object : IMarshaller<EnsureHighlightersAreProcessedArgs> {
        /**
         * RdDocumentId is abstract, so its values go through this wrapper. The wrapper writes the
         * concrete type's id before the value and chooses the reader by that id.
         */
        private val documentIdSerializer = AbstractPolymorphic(RdDocumentId)
        override val _type: KClass<EnsureHighlightersAreProcessedArgs> = EnsureHighlightersAreProcessedArgs::class
        override val id: RdId get() = RdId.Null.mix("EnsureHighlightersAreProcessedArgs")

        /**
         * Each field is read behind the presence flag that writeNullable put down, in the same
         * order: the document id first, then the editor id.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = EnsureHighlightersAreProcessedArgs(
            buffer.readNullable { documentIdSerializer.read(ctx, buffer) },
            buffer.readNullable { TextControlId.read(ctx, buffer) })

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: EnsureHighlightersAreProcessedArgs) {
            buffer.writeNullable(value.documentId) { documentIdSerializer.write(ctx, buffer, it) }
            buffer.writeNullable(value.editorId) { TextControlId.write(ctx, buffer, it) }
        }
    }

    override fun print(printer: PrettyPrinter) {
        printer.print(toString())
    }
}
