/*
 * Defines a protocol extension that holds shared service state: an optional initialized flag, an
 * optional list of trace categories, a nullable project path, and a logError call that sends an
 * ErrorModel and returns Unit. create registers the group's serializers and builds the instance
 * with new members, and the secondary constructor gives each member its marshaller. The init block
 * sets optimizeNested on the three properties and adds all four members to bindableChildren by
 * name. print and deepClone follow the same order.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.LazyCompanionMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic

class ExternalServicesState private constructor(
    private val _initialized: RdOptionalProperty<Boolean>,
    private val _logError: RdCall<ErrorModel, Unit>,
    private val _logTraceCategories: RdOptionalProperty<List<String>>,
    private val _pathToProject: RdProperty<String?>
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        
        const val serializationHash = -1616666605629772613L
        
        /**
         * These marshallers are built once in the companion and shared by every instance, so
         * construction does not rebuild them.
         */
        private val __StringListSerializer = FrameworkMarshallers.String.list()
        private val __StringNullableSerializer = FrameworkMarshallers.String.nullable()
        override fun registerSerializersCore(serializers: ISerializers)  {
            // ErrorModel is resolved lazily by class name through this class loader
            val classLoader = javaClass.classLoader
            // The id must equal ErrorModel's own RdId, and the string must match its package and
            // class name, because the marshaller finds the companion by that name.
            serializers.register(LazyCompanionMarshaller(RdId(17497739249147508L), classLoader, "com.jetbrains.resharper.model.ErrorModel"))
        }
        
        
        
        
        @JvmStatic
        @JvmName("internalCreateModel")
        @Deprecated("Use create instead", ReplaceWith("create(lifetime, protocol)"))
        internal fun createModel(lifetime: Lifetime, protocol: IProtocol): ExternalServicesState  {
            return create(lifetime, protocol)
        }
        
        @JvmStatic
        @Deprecated("Use protocol.externalServicesState or revise the extension scope instead", ReplaceWith("protocol.externalServicesState"))
        fun create(lifetime: Lifetime, protocol: IProtocol): ExternalServicesState  {
            // Calls ExternalServicesRoot.register, whose list includes this class, before the
            // instance is returned.
            ExternalServicesRoot.register(protocol.serializers)
            
            return ExternalServicesState()
        }
    }
    override val serializersOwner: ISerializersOwner get() = ExternalServicesState
    override val serializationHash: Long get() = ExternalServicesState.serializationHash
    
    //fields
    val initialized: IOptProperty<Boolean> get() = _initialized
    /**
     * The request is an ErrorModel written by its companion marshaller, and the response uses the
     * Void marshaller.
     */
    val logError: IRdCall<ErrorModel, Unit> get() = _logError
    val logTraceCategories: IOptProperty<List<String>> get() = _logTraceCategories
    /**
     * Unlike the two optional properties, this one starts with the value null rather than with no
     * value.
     */
    val pathToProject: IProperty<String?> get() = _pathToProject
    //initializer
    init {
        // optimizeNested is set on each property but not on the logError call.
        _initialized.optimizeNested = true
        _logTraceCategories.optimizeNested = true
        _pathToProject.optimizeNested = true
        
        // Each name is the key its child is bound under, and the four names match the public
        // accessors above.
        bindableChildren.add("initialized" to _initialized)
        bindableChildren.add("logError" to _logError)
        bindableChildren.add("logTraceCategories" to _logTraceCategories)
        bindableChildren.add("pathToProject" to _pathToProject)
    }
    
    //secondary constructor
    private constructor(
    ) : this(
        RdOptionalProperty<Boolean>(FrameworkMarshallers.Bool),
        RdCall<ErrorModel, Unit>(ErrorModel, FrameworkMarshallers.Void),
        RdOptionalProperty<List<String>>(__StringListSerializer),
        RdProperty<String?>(null, __StringNullableSerializer)
    )
    
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("ExternalServicesState (")
        printer.indent {
            print("initialized = "); _initialized.print(printer); println()
            print("logError = "); _logError.print(printer); println()
            print("logTraceCategories = "); _logTraceCategories.print(printer); println()
            print("pathToProject = "); _pathToProject.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): ExternalServicesState   {
        // Each member is cloned separately with deepClonePolymorphic and passed in
        // primary-constructor order.
        return ExternalServicesState(
            _initialized.deepClonePolymorphic(),
            _logError.deepClonePolymorphic(),
            _logTraceCategories.deepClonePolymorphic(),
            _pathToProject.deepClonePolymorphic()
        )
    }
    //threading
    override val extThreading: ExtThreadingKind get() = ExtThreadingKind.Default
}
