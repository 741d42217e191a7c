/*
 * Exposes proxy settings as reactive properties of an rd protocol extension: an enabled flag plus
 * nullable host, port, username and password. The private no-argument constructor builds each
 * property empty or null. Each one is then marked optimizeNested and registered as a named
 * bindable child, so binding the model binds all five. The companion adds no serializers of its
 * own. Instead, create registers those of ExternalServicesRoot on the protocol before building the
 * model. deepClone copies each property into a new instance, and print writes every property under
 * an indented header.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.ReplaceWith
import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic


class ProxySettingsModel private constructor(
    private val _enabled: RdOptionalProperty<Boolean>,
    private val _host: RdProperty<String?>,
    private val _port: RdProperty<Int?>,
    private val _username: RdProperty<String?>,
    private val _password: RdProperty<String?>
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        
        /**
         * Left empty because this model adds no types of its own to the serializer registry.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
        }
        
        
        /**
         * Internal alias that only forwards to create, exposed to Java under the name
         * internalCreateModel.
         */
        @Deprecated("Use create instead", ReplaceWith("create(lifetime, protocol)"))
        @JvmStatic
        @JvmName("internalCreateModel")
        @Suppress("DEPRECATION")
        internal fun createModel(lifetime: Lifetime, protocol: IProtocol): ProxySettingsModel  {
            @Suppress("DEPRECATION")
            return create(lifetime, protocol)
        }
        
        /**
         * The lifetime is not used here. The method only registers ExternalServicesRoot's
         * serializers on the protocol and returns a fresh model, which is not bound at this point.
         */
        @Deprecated("Use protocol.proxySettingsModel or revise the extension scope instead", ReplaceWith("protocol.proxySettingsModel"))
        @JvmStatic
        fun create(lifetime: Lifetime, protocol: IProtocol): ProxySettingsModel  {
            ExternalServicesRoot.register(protocol.serializers)
            
            return ProxySettingsModel()
        }
        
        /**
         * These nullable serializers let the string and int properties carry null. Each is created
         * once in the companion and shared by every instance.
         */
        private val __StringNullableSerializer: ISerializer<String?> = FrameworkMarshallers.String.nullable()
        private val __IntNullableSerializer: ISerializer<Int?> = FrameworkMarshallers.Int.nullable()
        
        /**
         * Returned by the serializationHash override below as this model's fixed hash value.
         */
        const val serializationHash = -7397166252765198262L
        
    }
    override val serializersOwner: ISerializersOwner get() = ProxySettingsModel
    override val serializationHash: Long get() = ProxySettingsModel.serializationHash
    
    //fields
    val enabled: IOptProperty<Boolean> get() = _enabled
    /**
     * enabled is optional and may hold no value at all. These four instead always hold a value,
     * starting as null.
     */
    val host: IProperty<String?> get() = _host
    val port: IProperty<Int?> get() = _port
    val username: IProperty<String?> get() = _username
    val password: IProperty<String?> get() = _password
    //initializer
    init {
        // optimizeNested is set on every property before any of them is added as a child, because
        // the two init blocks run in the order written.
        _enabled.optimizeNested = true
        _host.optimizeNested = true
        _port.optimizeNested = true
        _username.optimizeNested = true
        _password.optimizeNested = true
    }
    
    init {
        // Each pair names a child, so binding this model also binds the property under that name.
        bindableChildren.add("enabled" to _enabled)
        bindableChildren.add("host" to _host)
        bindableChildren.add("port" to _port)
        bindableChildren.add("username" to _username)
        bindableChildren.add("password" to _password)
    }
    
    //secondary constructor
    private constructor(
    ) : this(
        RdOptionalProperty(FrameworkMarshallers.Bool) ,
        RdProperty<String?>(null, __StringNullableSerializer),
        RdProperty<Int?>(null, __IntNullableSerializer),
        RdProperty<String?>(null, __StringNullableSerializer),
        RdProperty<String?>(null, __StringNullableSerializer)
    )
    
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("ProxySettingsModel (")
        printer.indent {
            print("enabled = "); _enabled.print(printer); println()
            print("host = "); _host.print(printer); println()
            print("port = "); _port.print(printer); println()
            print("username = "); _username.print(printer); println()
            print("password = "); _password.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): ProxySettingsModel   {
        // Each property is cloned separately and passed to the primary constructor. Both init
        // blocks therefore run again, and the copy gets its own flags and child list.
        return ProxySettingsModel(
            _enabled.deepClonePolymorphic(),
            _host.deepClonePolymorphic(),
            _port.deepClonePolymorphic(),
            _username.deepClonePolymorphic(),
            _password.deepClonePolymorphic()
        )
    }
    //threading
    override val extThreading: ExtThreadingKind get()  = ExtThreadingKind.Default
}
