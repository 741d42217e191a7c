/*
 * Exposes the backend's progress on the open solution as reactive properties and one call,
 * attached to Solution as an extension. The internal constructor makes the four constructor
 * children: two async properties with no starting value and two Boolean properties starting at
 * false. Two more children are declared as plain fields further down. The init blocks add all six
 * to bindableChildren under their own names, so all of them bind with the extension. deepClone
 * copies the constructor children and the current source-generator status, and the two enums
 * supply the marshallers for the properties that carry them.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.IAsyncProperty
import com.jetbrains.rd.framework.impl.RdAsyncProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.jvm.JvmStatic

/**
 * How far the backend has got with the open solution: the start kind, loading, the project model, ready for work.
 */
class RiderSolutionLifecycle private constructor(
    private val _startupKind: RdAsyncProperty<SolutionStartupKind>,
    private val _solutionLoadingStarted: RdProperty<Boolean>,
    private val _isProjectModelReady: RdProperty<Boolean>,
    private val _readyForWork: RdAsyncProperty<Boolean>
) : RdExtBase() {
    //companion

    companion object : ISerializersOwner {

        /**
         * Empty, because the enum marshallers are passed straight to the properties.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
        }


        @JvmStatic
        fun create(lifetime: Lifetime, protocol: IProtocol): RiderSolutionLifecycle  {
            return RiderSolutionLifecycle()
        }

        const val serializationHash = 3302519866436707137L

    }
    override val serializersOwner: ISerializersOwner get() = RiderSolutionLifecycle
    override val serializationHash: Long get() = RiderSolutionLifecycle.serializationHash

    //fields
    /** Cold when the backend has no caches for the solution, warm when it has; no value until it knows. */
    val startupKind: IAsyncProperty<SolutionStartupKind> get() = _startupKind
    val solutionLoadingStarted: IProperty<Boolean> get() = _solutionLoadingStarted
    /**
     * Like solutionLoadingStarted, a plain property that starts at false, so a reader sees false
     * rather than no value before the backend reports.
     */
    val isProjectModelReady: IProperty<Boolean> get() = _isProjectModelReady
    /**
     * Async like startupKind and with no starting value, so it holds nothing until one is set.
     */
    val readyForWork: IAsyncProperty<Boolean> get() = _readyForWork

    init {
        bindableChildren.add("startupKind" to _startupKind)
        bindableChildren.add("solutionLoadingStarted" to _solutionLoadingStarted)
        bindableChildren.add("isProjectModelReady" to _isProjectModelReady)
        bindableChildren.add("readyForWork" to _readyForWork)
    }

    //secondary constructor
    internal constructor(
    ) : this(
        RdAsyncProperty<SolutionStartupKind>(SolutionStartupKind.marshaller),
        RdProperty<Boolean>(false, FrameworkMarshallers.Bool),
        RdProperty<Boolean>(false, FrameworkMarshallers.Bool),
        RdAsyncProperty<Boolean>(FrameworkMarshallers.Bool)
    )

    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("RiderSolutionLifecycle (")
        printer.indent {
            print("startupKind = "); _startupKind.print(printer); println()
            print("solutionLoadingStarted = "); _solutionLoadingStarted.print(printer); println()
            print("isProjectModelReady = "); _isProjectModelReady.print(printer); println()
            print("readyForWork = "); _readyForWork.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): RiderSolutionLifecycle   {
        // Arguments go to the primary constructor by position; solutionLoadingStarted and
        // isProjectModelReady share a type, so swapping them would compile and mix the two up.
        val clone = RiderSolutionLifecycle(
            _startupKind.deepClonePolymorphic(),
            _solutionLoadingStarted.deepClonePolymorphic(),
            _isProjectModelReady.deepClonePolymorphic(),
            _readyForWork.deepClonePolymorphic()
        )
        // The two fields declared below are not constructor parameters, so the clone builds fresh
        // ones. Only the status value is carried over, and only when one is set; the call holds no
        // value to copy.
        _sourceGeneratorsStatus.valueOrNull?.let { clone._sourceGeneratorsStatus.set(it) }
        return clone
    }

    /**
     * Declared after the first init block; Kotlin runs initializers in text order, so this field
     * and the next exist only by the time the second init block runs.
     */
    private val _sourceGeneratorsStatus = RdOptionalProperty<SourceGeneratorsStatus>(SourceGeneratorsStatus.marshaller)
    private val _projectModelMonitorState = com.jetbrains.rd.framework.impl.RdCall<Unit, String>(FrameworkMarshallers.Void, FrameworkMarshallers.String)
    /** How far the source generators of the solution's projects have got; no value until the backend knows. */
    val sourceGeneratorsStatus: IOptProperty<SourceGeneratorsStatus> get() = _sourceGeneratorsStatus
    /** Answers what the backend's project model is busy with, as text. */
    val projectModelMonitorState: com.jetbrains.rd.framework.impl.RdCall<Unit, String> get() = _projectModelMonitorState

    /**
     * Must stay below the two declarations above; placed earlier, it would add children that are
     * still null.
     */
    init {
        bindableChildren.add("sourceGeneratorsStatus" to _sourceGeneratorsStatus)
        bindableChildren.add("projectModelMonitorState" to _projectModelMonitorState)
    }
}

/**
 * The same one-per-Solution pattern: the first access creates the model and later accesses reuse
 * it.
 */
val Solution.riderSolutionLifecycle get() = getOrCreateExtension(RiderSolutionLifecycle::class) { RiderSolutionLifecycle() }

enum class SolutionStartupKind {
    Cold,
    Warm;

    companion object {
        /**
         * Used by the startupKind property.
         */
        val marshaller = FrameworkMarshallers.enum<SolutionStartupKind>()
    }
}

enum class SourceGeneratorsStatus {
    Running,
    Ready,
    Failure;

    companion object {
        /**
         * Used by sourceGeneratorsStatus, whose only values are Running, Ready and Failure.
         */
        val marshaller = FrameworkMarshallers.enum<SourceGeneratorsStatus>()
    }
}
