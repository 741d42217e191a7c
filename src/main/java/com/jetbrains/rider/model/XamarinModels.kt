package com.jetbrains.rider.model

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
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import kotlin.jvm.JvmStatic
import kotlin.reflect.KClass


/**
 * An Apple device (a connected one or a simulator) as the backend gets it: its name, CPU architecture,
 * model identifier (e.g. iPhone15,2) and the name and version of its OS runtime.
 */
data class RdAppleDevice (
    val name: String,
    val architecture: String,
    val modelIdentifier: String,
    val runtime: String,
    val runtimeVersion: String
) {
    //companion
    companion object : IMarshaller<RdAppleDevice> {
        override val _type: KClass<RdAppleDevice> = RdAppleDevice::class
        override val id: RdId get() = RdId(-7028365016251940623)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdAppleDevice  {
            return RdAppleDevice(buffer.readString(), buffer.readString(), buffer.readString(), buffer.readString(), buffer.readString())
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdAppleDevice)  {
            buffer.writeString(value.name)
            buffer.writeString(value.architecture)
            buffer.writeString(value.modelIdentifier)
            buffer.writeString(value.runtime)
            buffer.writeString(value.runtimeVersion)
        }
    }
}

/**
 * The Xamarin features of a solution: the Apple device the front end has chosen to run on, if any.
 */
class XamarinFeaturesModel private constructor(
    private val _currentAppleDevice: RdProperty<RdAppleDevice?>
) : RdExtBase() {
    //companion

    companion object : ISerializersOwner {

        override fun registerSerializersCore(serializers: ISerializers)  {
        }


        const val serializationHash = 2896415338720567306L

    }
    override val serializersOwner: ISerializersOwner get() = XamarinFeaturesModel
    override val serializationHash: Long get() = XamarinFeaturesModel.serializationHash

    //fields
    val currentAppleDevice: IProperty<RdAppleDevice?> get() = _currentAppleDevice

    init {
        bindableChildren.add("currentAppleDevice" to _currentAppleDevice)
    }

    //secondary constructor
    internal constructor(
    ) : this(
        RdProperty<RdAppleDevice?>(null, RdAppleDevice.nullable())
    )

    //deepClone
    override fun deepClone(): XamarinFeaturesModel   {
        return XamarinFeaturesModel(
            _currentAppleDevice.deepClonePolymorphic()
        )
    }
}

val Solution.xamarinFeaturesModel get() = getOrCreateExtension(XamarinFeaturesModel::class) { XamarinFeaturesModel() }

/**
 * The Xamarin settings of the backend the front end follows: the Xcode the user chose there (the path of
 * its .app), or null for none.
 */
class XamarinSettingsHostModel private constructor(
    private val _xcodeCustomPath: RdProperty<String?>
) : RdExtBase() {
    //companion

    companion object : ISerializersOwner {

        override fun registerSerializersCore(serializers: ISerializers)  {
        }


        @JvmStatic
        fun create(lifetime: Lifetime, protocol: IProtocol): XamarinSettingsHostModel  {
            return XamarinSettingsHostModel()
        }

        const val serializationHash = -5402712698914127185L

    }
    override val serializersOwner: ISerializersOwner get() = XamarinSettingsHostModel
    override val serializationHash: Long get() = XamarinSettingsHostModel.serializationHash

    //fields
    val xcodeCustomPath: IProperty<String?> get() = _xcodeCustomPath

    init {
        bindableChildren.add("xcodeCustomPath" to _xcodeCustomPath)
    }

    //secondary constructor
    private constructor(
    ) : this(
        RdProperty<String?>(null, FrameworkMarshallers.String.nullable())
    )

    //deepClone
    override fun deepClone(): XamarinSettingsHostModel   {
        return XamarinSettingsHostModel(
            _xcodeCustomPath.deepClonePolymorphic()
        )
    }
}

val IProtocol.xamarinSettingsHostModel: XamarinSettingsHostModel get() = getOrCreateExtension(XamarinSettingsHostModel::class) { XamarinSettingsHostModel.create(lifetime, this) }
