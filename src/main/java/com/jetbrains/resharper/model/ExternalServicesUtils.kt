/*
 * Declares an rd protocol extension with no members of its own, whose job is to register the
 * shared serializers on a protocol, including the lazily resolved RdTextRange marshaller. create
 * registers ExternalServicesRoot's serializers and returns a fresh instance. The companion serves
 * as both the serializer owner and the hash source that the base class reads.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.LazyCompanionMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.PrettyPrinter

class ExternalServicesUtils private constructor(
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        
        override fun registerSerializersCore(serializers: ISerializers)  {
            val classLoader = this.javaClass.classLoader
            // The marshaller looks up its class by name through this class loader only when first
            // needed, so RdTextRange must keep exactly this fully qualified name.
            serializers.register(LazyCompanionMarshaller(RdId(552689074301505515), classLoader, "com.jetbrains.resharper.model.RdTextRange"))
        }
        
        
        
        
        //fields
        const val serializationHash = 8460338754721041959L
        
        //methods
        @JvmStatic
        @JvmName("internalCreateModel")
        @Deprecated("Use create instead", ReplaceWith("create(lifetime, protocol)"))
        internal fun internalCreateModel(lifetime: Lifetime, protocol: IProtocol): ExternalServicesUtils  {
            return create(lifetime, protocol)
        }
        
        @JvmStatic
        @Deprecated("Use protocol.externalServicesUtils or revise the extension scope instead", ReplaceWith("protocol.externalServicesUtils"))
        fun create(lifetime: Lifetime, protocol: IProtocol): ExternalServicesUtils  {
            // Registration runs on every call and always happens before the instance is built.
            ExternalServicesRoot.register(protocol.serializers)
            
            return ExternalServicesUtils()
        }
    }
    override val serializersOwner: ISerializersOwner get() = ExternalServicesUtils
    override val serializationHash: Long get() = ExternalServicesUtils.serializationHash
    
    
    override fun print(printer: PrettyPrinter)  {
        printer.println("ExternalServicesUtils (")
        printer.print(")")
    }
    /**
     * With no child fields, a clone is just a new empty instance.
     */
    override fun deepClone(): ExternalServicesUtils   {
        return ExternalServicesUtils()
    }
    //threading
    override val extThreading: ExtThreadingKind get() = ExtThreadingKind.Default
}
