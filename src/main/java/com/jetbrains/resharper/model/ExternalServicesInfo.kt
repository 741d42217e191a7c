/*
 * Defines a protocol extension whose only member is a shutdown signal with no payload. Callers get
 * it through create, which registers the serializer owners that ExternalServicesRoot lists and
 * then builds an instance around a new Void-typed signal. The init block adds that signal to
 * bindableChildren under the name "shutdown". print and deepClone both work on that same single
 * child.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic

class ExternalServicesInfo private constructor(
    private val _shutdown: RdSignal<Unit>
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        
        /**
         * Reported by the serializationHash override below, with this companion returned as
         * serializersOwner.
         */
        const val serializationHash = 8039304884027162700L
        
        const val serviceName : String = "ExternalServices"
        const val portParameterName : String = "externalServicesPort"
        const val parentProcessPidParameterName : String = "parentProcessPid"
        const val logLevelParameterName : String = "logLevel"
        /**
         * Left empty because the extension's only child uses the built-in Void marshaller, so this
         * owner adds no types of its own.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
        }
        
        
        
        
        @JvmStatic
        @JvmName("internalCreateModel")
        @Deprecated("Use create instead", ReplaceWith("create(lifetime, protocol)"))
        internal fun createModel(lifetime: Lifetime, protocol: IProtocol): ExternalServicesInfo  {
            // Exposed to the JVM as internalCreateModel, and it only forwards to create.
            return create(lifetime, protocol)
        }
        
        @JvmStatic
        @Deprecated("Use protocol.externalServicesInfo or revise the extension scope instead", ReplaceWith("protocol.externalServicesInfo"))
        fun create(lifetime: Lifetime, protocol: IProtocol): ExternalServicesInfo  {
            // The listed owners, this class among them, are registered on protocol.serializers
            // before the new extension is handed back.
            ExternalServicesRoot.register(protocol.serializers)
            
            return ExternalServicesInfo()
        }
    }
    override val serializersOwner: ISerializersOwner get() = ExternalServicesInfo
    override val serializationHash: Long get() = ExternalServicesInfo.serializationHash
    
    //fields
    val shutdown: ISignal<Unit> get() = _shutdown
    //initializer
    init {
        // The name given here is the key the signal is bound under, and print and deepClone rely
        // on this same single child.
        bindableChildren.add("shutdown" to _shutdown)
    }
    
    //secondary constructor
    private constructor(
    ) : this(
        RdSignal<Unit>(FrameworkMarshallers.Void)
    )
    
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("ExternalServicesInfo (")
        printer.indent {
            print("shutdown = "); _shutdown.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): ExternalServicesInfo   {
        return ExternalServicesInfo(
            _shutdown.deepClonePolymorphic()
        )
    }
    //threading
    override val extThreading: ExtThreadingKind get() = ExtThreadingKind.Default
}
