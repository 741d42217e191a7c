/*
 * Gives the front end one call into the backend's Roslyn worker: it sends no argument and gets the
 * worker's project model back as a string. The private constructor takes the call, and the
 * internal one builds it with a void request marshaller and a string response marshaller. The init
 * block binds the call as a child, and the Solution extension creates the model once per solution
 * on first access.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print

/**
 * The backend's Roslyn worker as the front end sees it: the dump of the worker's project model.
 */
class RoslynFrontendModel private constructor(
    private val _dumpProjectModel: RdCall<Unit, String>
) : RdExtBase() {
    companion object : ISerializersOwner {
        override fun registerSerializersCore(serializers: ISerializers) {
        }

        /**
         * Reported through serializationHash below as this model's protocol hash.
         */
        const val serializationHash = -2794430385218810977L
    }

    override val serializersOwner: ISerializersOwner get() = RoslynFrontendModel
    override val serializationHash: Long get() = RoslynFrontendModel.serializationHash

    val dumpProjectModel: RdCall<Unit, String> get() = _dumpProjectModel

    init {
        // The name the call is bound under becomes part of its identity on the wire, so the other
        // side must bind its end under the same name.
        bindableChildren.add("dumpProjectModel" to _dumpProjectModel)
    }

    internal constructor() : this(RdCall<Unit, String>(FrameworkMarshallers.Void, FrameworkMarshallers.String))

    override fun print(printer: PrettyPrinter) {
        printer.println("RoslynFrontendModel (")
        printer.indent {
            print("dumpProjectModel = "); _dumpProjectModel.print(printer); println()
        }
        printer.print(")")
    }

    /**
     * Clones the call itself, so the copy owns its own call object rather than sharing this one.
     */
    override fun deepClone(): RoslynFrontendModel = RoslynFrontendModel(_dumpProjectModel.deepClonePolymorphic())
}

/**
 * getOrCreateExtension returns the model already attached to this solution, so the factory lambda
 * runs only on the first access.
 */
val Solution.roslynFrontendModel get() = getOrCreateExtension(RoslynFrontendModel::class) { RoslynFrontendModel() }
