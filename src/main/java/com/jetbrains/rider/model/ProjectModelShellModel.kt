package com.jetbrains.rider.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.ReplaceWith
import kotlin.jvm.JvmStatic


/**
 * Project-model requests of the backend shell to the front end.
 */
class ProjectModelShellModel private constructor(
    private val _syncFileNestingRules: RdCall<Unit, Unit>
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        
        /**
         * No types of its own to register: the structs it carries are read by their own marshallers.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
        }
        
        
        @Deprecated("Use protocol.projectModelShellModel or revise the extension scope instead", ReplaceWith("protocol.projectModelShellModel"))
        @JvmStatic
        fun create(lifetime: Lifetime, protocol: IProtocol): ProjectModelShellModel  {
            return ProjectModelShellModel()
        }
        
        
        const val serializationHash = 6684559573370966696L
        
    }
    override val serializersOwner: ISerializersOwner get() = ProjectModelShellModel
    override val serializationHash: Long get() = ProjectModelShellModel.serializationHash
    
    //fields
    /**
     * The backend asks the front end to take up the file nesting rules; answered once done.
     */
    val syncFileNestingRules: RdCall<Unit, Unit> get() = _syncFileNestingRules
    //initializer
    init {
    }
    
    init {
        bindableChildren.add("syncFileNestingRules" to _syncFileNestingRules)
    }
    
    //secondary constructor
    private constructor(
    ) : this(
        RdCall<Unit, Unit>(FrameworkMarshallers.Void, FrameworkMarshallers.Void)
    )
    
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("ProjectModelShellModel (")
        printer.indent {
            print("syncFileNestingRules = "); _syncFileNestingRules.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): ProjectModelShellModel   {
        return ProjectModelShellModel(
            _syncFileNestingRules.deepClonePolymorphic()
        )
    }
    //threading
    override val extThreading: ExtThreadingKind get()  = ExtThreadingKind.Default
}
