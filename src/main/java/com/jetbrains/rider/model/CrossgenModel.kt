package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import java.util.EnumSet
import kotlin.reflect.KClass


/**
 * An instruction set the ReadyToRun images may be compiled for.
 */
enum class InstructionSet {
    sse2
}

/**
 * One crossgen run: the backend binaries to compile, the folder the ReadyToRun images go to, the
 * instruction sets targeted, whether one composite image is made and whether the run logs verbosely.
 */
data class CrossgenArgs (
    val binDir: String,
    val outputDir: String,
    val instructionSets: EnumSet<InstructionSet>,
    val composite: Boolean,
    val verbose: Boolean
) {
    //companion
    companion object : IMarshaller<CrossgenArgs> {
        override val _type: KClass<CrossgenArgs> = CrossgenArgs::class
        override val id: RdId get() = RdId(-3150884726573208581)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CrossgenArgs  {
            val binDir = buffer.readString()
            val outputDir = buffer.readString()
            val instructionSets = EnumSet.noneOf(InstructionSet::class.java).apply { addAll(buffer.readList { buffer.readEnum<InstructionSet>() }) }
            val composite = buffer.readBoolean()
            val verbose = buffer.readBoolean()
            return CrossgenArgs(binDir, outputDir, instructionSets, composite, verbose)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CrossgenArgs)  {
            buffer.writeString(value.binDir)
            buffer.writeString(value.outputDir)
            buffer.writeList(value.instructionSets.toList()) { buffer.writeEnum(it) }
            buffer.writeBoolean(value.composite)
            buffer.writeBoolean(value.verbose)
        }
    }
}

/**
 * The ReadyToRun images of the backend: the front end asks the backend to compile them with crossgen
 * and to clean the build's image folder.
 */
class CrossgenModel private constructor(
    private val _runCrossgen: RdCall<CrossgenArgs, Unit>,
    private val _cleanUp: RdCall<String, Unit>
) : RdExtBase() {
    //companion

    companion object : ISerializersOwner {

        override fun registerSerializersCore(serializers: ISerializers)  {
        }


        const val serializationHash = 6120949716822353470L

    }
    override val serializersOwner: ISerializersOwner get() = CrossgenModel
    override val serializationHash: Long get() = CrossgenModel.serializationHash

    //fields
    /**
     * Compiles the backend's binaries into ReadyToRun images.
     */
    val runCrossgen: RdCall<CrossgenArgs, Unit> get() = _runCrossgen
    /**
     * Cleans the ReadyToRun folder of this build (its path).
     */
    val cleanUp: RdCall<String, Unit> get() = _cleanUp

    init {
        bindableChildren.add("runCrossgen" to _runCrossgen)
        bindableChildren.add("cleanUp" to _cleanUp)
    }

    //secondary constructor
    internal constructor(
    ) : this(
        RdCall<CrossgenArgs, Unit>(CrossgenArgs, FrameworkMarshallers.Void),
        RdCall<String, Unit>(FrameworkMarshallers.String, FrameworkMarshallers.Void)
    )

    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("CrossgenModel (")
        printer.indent {
            print("runCrossgen = "); _runCrossgen.print(printer); println()
            print("cleanUp = "); _cleanUp.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): CrossgenModel   {
        return CrossgenModel()
    }
}

val Solution.crossgenModel get() = getOrCreateExtension(CrossgenModel::class) { CrossgenModel() }
