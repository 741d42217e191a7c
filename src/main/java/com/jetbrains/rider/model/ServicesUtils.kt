/*
 * Links the front end and the backend through three channels: a signal carrying text for the
 * clipboard, an optional property holding the caption of the show-in-file-manager action, and a
 * signal carrying the path of a file to show. The init block binds each channel as a child under a
 * fixed name, which is how each channel is matched with its counterpart on the other side. The
 * IProtocol extension creates one instance per protocol on first access.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.ISignal
import kotlin.jvm.JvmStatic


/**
 * Small services of the front end the backend uses: put text on the clipboard, show a file in the
 * file manager (under the name the front end gives that action).
 */
class ServicesUtils private constructor(
    private val _setTextToClipboard: RdSignal<String>,
    private val _locateActionName: RdOptionalProperty<String>,
    private val _locateFile: RdSignal<String>
) : RdExtBase() {
    //companion

    companion object : ISerializersOwner {

        override fun registerSerializersCore(serializers: ISerializers)  {
        }


        /**
         * The lifetime and protocol are not used; the channels are connected later, when the
         * framework binds the extension.
         */
        @JvmStatic
        fun create(lifetime: Lifetime, protocol: IProtocol): ServicesUtils  {
            return ServicesUtils()
        }

        const val serializationHash = -1536208935247061178L

    }
    override val serializersOwner: ISerializersOwner get() = ServicesUtils
    override val serializationHash: Long get() = ServicesUtils.serializationHash

    //fields
    val setTextToClipboard: ISignal<String> get() = _setTextToClipboard
    /**
     * Stays unset until one side sets it, so readers must handle the case where no caption has
     * arrived yet.
     */
    val locateActionName: IOptProperty<String> get() = _locateActionName
    /**
     * The full path of the file to show.
     */
    val locateFile: ISignal<String> get() = _locateFile

    init {
        bindableChildren.add("setTextToClipboard" to _setTextToClipboard)
        bindableChildren.add("locateActionName" to _locateActionName)
        bindableChildren.add("locateFile" to _locateFile)
    }

    //secondary constructor
    private constructor(
    ) : this(
        RdSignal<String>(FrameworkMarshallers.String),
        RdOptionalProperty<String>(FrameworkMarshallers.String),
        RdSignal<String>(FrameworkMarshallers.String)
    )

    //deepClone
    override fun deepClone(): ServicesUtils   {
        // Returns a fresh instance with new, empty channels; no value of this instance's channels
        // is copied.
        return ServicesUtils()
    }
}

/**
 * Later calls on the same protocol return the instance made by the first call.
 */
val IProtocol.servicesUtils: ServicesUtils get() = getOrCreateExtension(ServicesUtils::class) { ServicesUtils.create(lifetime, this) }
