/*
 * Defines the rd contract with the CLR stack worker as a root extension with two members: an async
 * call, collectStackTraces, and a close signal with no payload. The call takes
 * CollectStackTracesArgs and answers with CollectStackTracesResult, which nests a list of
 * ClrThreadStack. Each of these three data classes carries its own marshaller in its companion,
 * and the root's companion registers all three. The buffer carries no field names, so every read
 * must consume fields in the exact order its write emits them. The model is reached through
 * IProtocol.clrStackWorkerModel, which creates it once per protocol.
 */
package com.jetbrains.rider.model.clrStackWorker

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * Root model between the front end and the CLR stack worker process: the front end asks for the
 * stacks of a process and tells the worker to close.
 */
class ClrStackWorkerModel private constructor(
    private val _collectStackTraces: RdCall<CollectStackTracesArgs, CollectStackTracesResult>,
    private val _close: RdSignal<Unit>
) : RdExtBase() {
    //companion

    companion object : ISerializersOwner {

        /**
         * Registers the three marshallers under their RdIds so the serializers can resolve these
         * types when they meet them on the wire.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
            serializers.register(CollectStackTracesArgs)
            serializers.register(CollectStackTracesResult)
            serializers.register(ClrThreadStack)
        }

        /**
         * Builds a fresh, unbound model; lifetime and protocol are not used here.
         */
        @JvmStatic
        @Deprecated("Use protocol.clrStackWorkerModel or revise the extension scope instead", ReplaceWith("protocol.clrStackWorkerModel"))
        fun create(lifetime: Lifetime, protocol: IProtocol): ClrStackWorkerModel  {
            return ClrStackWorkerModel()
        }

        /**
         * Both ends must hold the same hash for this model. Changing any member or type here
         * without the same change on the worker's side breaks that agreement.
         */
        const val serializationHash = 4302735981237845310L

    }
    override val serializersOwner: ISerializersOwner get() = ClrStackWorkerModel
    override val serializationHash: Long get() = ClrStackWorkerModel.serializationHash

    //fields
    val collectStackTraces: RdCall<CollectStackTracesArgs, CollectStackTracesResult> get() = _collectStackTraces
    val close: ISignal<Unit> get() = _close
    //initializer
    init {
        // Set during construction, before the model is bound. async marks the call as one that can
        // be started off the protocol scheduler's thread.
        _collectStackTraces.async = true
    }

    init {
        // These names key each member within the model, so they must match the names the worker
        // uses; renaming one on only one side breaks the link.
        bindableChildren.add("collectStackTraces" to _collectStackTraces)
        bindableChildren.add("close" to _close)
    }

    //secondary constructor
    private constructor(
    ) : this(
        RdCall<CollectStackTracesArgs, CollectStackTracesResult>(CollectStackTracesArgs, CollectStackTracesResult),
        RdSignal<Unit>(FrameworkMarshallers.Void)
    )

    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("ClrStackWorkerModel (")
        printer.indent {
            print("collectStackTraces = "); _collectStackTraces.print(printer); println()
            print("close = "); _close.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): ClrStackWorkerModel   {
        // Clones each member and wraps the clones in a new model through the primary constructor.
        // Because of that, both init blocks run again, so the clone's call is async too and is
        // registered under the same names.
        return ClrStackWorkerModel(
            _collectStackTraces.deepClonePolymorphic(),
            _close.deepClonePolymorphic()
        )
    }
}

/**
 * Creates the model the first time it is asked for on a protocol and returns that same instance
 * afterwards. The suppression silences the deprecation warning on create, which this getter still
 * calls.
 */
val IProtocol.clrStackWorkerModel get() = getOrCreateExtension(ClrStackWorkerModel::class) { @Suppress("DEPRECATION") ClrStackWorkerModel.create(lifetime, this) }


/**
 * Which process to read and how long the worker may take, in milliseconds.
 */
data class CollectStackTracesArgs (
    val pid: Int,
    val timeout: Int
) : IPrintable {
    //companion

    companion object : IMarshaller<CollectStackTracesArgs> {
        override val _type: KClass<CollectStackTracesArgs> = CollectStackTracesArgs::class
        override val id: RdId get() = RdId(-2938177624103766123)

        /**
         * Reads pid, then timeout, the same order write uses. Both are Int, so swapping the order
         * on one side would not fail; it would quietly exchange the two values.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CollectStackTracesArgs  {
            val pid = buffer.readInt()
            val timeout = buffer.readInt()
            return CollectStackTracesArgs(pid, timeout)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CollectStackTracesArgs)  {
            buffer.writeInt(value.pid)
            buffer.writeInt(value.timeout)
        }
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // For pid 1234 and timeout 5000 this prints "CollectStackTracesArgs (", then indented
        // lines "pid = 1234" and "timeout = 5000", then ")".
        printer.println("CollectStackTracesArgs (")
        printer.indent {
            print("pid = "); pid.print(printer); println()
            print("timeout = "); timeout.print(printer); println()
        }
        printer.print(")")
    }
}


/**
 * The stacks of a process, or the reason there are none (errorMessage, "Timeout" when the worker ran
 * out of time).
 */
data class CollectStackTracesResult (
    val errorMessage: String?,
    val numberOfThreadsWithoutFrames: Int,
    val numberOrWellKnownThreads: Int,
    val numberOfThreadsWithDamagedFramePointers: Int,
    val threads: List<ClrThreadStack>
) : IPrintable {
    //companion

    companion object : IMarshaller<CollectStackTracesResult> {
        override val _type: KClass<CollectStackTracesResult> = CollectStackTracesResult::class
        override val id: RdId get() = RdId(7613098214671209933)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CollectStackTracesResult  {
            // errorMessage travels as a presence flag followed by the string only when present. A
            // null therefore costs just the flag, and the counts start right after it.
            val errorMessage = buffer.readNullable { buffer.readString() }
            val numberOfThreadsWithoutFrames = buffer.readInt()
            val numberOrWellKnownThreads = buffer.readInt()
            val numberOfThreadsWithDamagedFramePointers = buffer.readInt()
            // Each thread is read through ClrThreadStack's own marshaller with the same ctx. An
            // empty list on the wire gives an empty threads list, not null.
            val threads = buffer.readList { ClrThreadStack.read(ctx, buffer) }
            return CollectStackTracesResult(errorMessage, numberOfThreadsWithoutFrames, numberOrWellKnownThreads, numberOfThreadsWithDamagedFramePointers, threads)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CollectStackTracesResult)  {
            // Mirrors read field for field: the nullable message, the three counts in the same
            // order, then the thread list. The counts are all Int, so reordering them would not
            // fail but would swap the numbers.
            buffer.writeNullable(value.errorMessage) { buffer.writeString(it) }
            buffer.writeInt(value.numberOfThreadsWithoutFrames)
            buffer.writeInt(value.numberOrWellKnownThreads)
            buffer.writeInt(value.numberOfThreadsWithDamagedFramePointers)
            buffer.writeList(value.threads) { v -> ClrThreadStack.write(ctx, buffer, v) }
        }
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("CollectStackTracesResult (")
        printer.indent {
            print("errorMessage = "); errorMessage.print(printer); println()
            print("numberOfThreadsWithoutFrames = "); numberOfThreadsWithoutFrames.print(printer); println()
            print("numberOrWellKnownThreads = "); numberOrWellKnownThreads.print(printer); println()
            print("numberOfThreadsWithDamagedFramePointers = "); numberOfThreadsWithDamagedFramePointers.print(printer); println()
            print("threads = "); threads.print(printer); println()
        }
        printer.print(")")
    }
}


/**
 * One managed thread: its id and its frames, innermost first.
 */
data class ClrThreadStack (
    val id: Int,
    val frames: List<String>
) : IPrintable {
    //companion

    companion object : IMarshaller<ClrThreadStack> {
        override val _type: KClass<ClrThreadStack> = ClrThreadStack::class
        override val id: RdId get() = RdId(-4470325098123389045)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ClrThreadStack  {
            val id = buffer.readInt()
            // Frames come back as a list of strings in the order they were written, so whatever
            // order the sender used is kept.
            val frames = buffer.readList { buffer.readString() }
            return ClrThreadStack(id, frames)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ClrThreadStack)  {
            buffer.writeInt(value.id)
            buffer.writeList(value.frames) { v -> buffer.writeString(v) }
        }
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("ClrThreadStack (")
        printer.indent {
            print("id = "); id.print(printer); println()
            print("frames = "); frames.print(printer); println()
        }
        printer.print(")")
    }
}
