/*
 * Acts as the root serializer owner for this model group and has no fields of its own. Its
 * companion's registerSerializersCore registers each listed owner on a given serializer set. The
 * create methods of ExternalServicesInfo and ExternalServicesState call
 * ExternalServicesRoot.register before building their instance, so requesting either extension
 * registers the whole group.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.util.string.PrettyPrinter

class ExternalServicesRoot private constructor(
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        
        const val serializationHash = 8124910672681268685L
        
        
        /**
         * A model added to this group needs a register call here, because the create methods reach
         * serializers only through this list.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
            ExternalServicesRoot.register(serializers)
            DataGripSqlModel.register(serializers)
            ExternalServicesUtils.register(serializers)
            ExternalServicesInfo.register(serializers)
            ExternalServicesState.register(serializers)
            GrazieSettingsModel.register(serializers)
            GrazieSpellCheckerModel.register(serializers)
            ProxySettingsModel.register(serializers)
            SpellCheckerSettingsModel.register(serializers)
        }
        
        
        
        
    }
    override val serializersOwner: ISerializersOwner get() = ExternalServicesRoot
    override val serializationHash: Long get() = ExternalServicesRoot.serializationHash
    
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("ExternalServicesRoot (")
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): ExternalServicesRoot   {
        return ExternalServicesRoot(
        )
    }
    //threading
    override val extThreading: ExtThreadingKind get() = ExtThreadingKind.Default
}
