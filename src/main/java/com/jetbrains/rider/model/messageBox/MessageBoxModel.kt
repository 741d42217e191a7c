/*
 * Lets the backend show a message box on the front end and wait for the chosen button through one
 * RdCall on the protocol. The request is an RdMessageBoxModel written field by field, with its
 * enums as ordinals. The response is an RdMessageBoxResponse encoded by that enum's marshaller.
 * IProtocol.messageBoxModel gets or makes the one extension for a protocol.
 */
package com.jetbrains.rider.model.messageBox

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.reflect.KClass

/** The buttons of a message box. */
enum class RdMessageBoxType { OK, OKCANCEL, YESNO, YESNOCANCEL;
    companion object { val marshaller = FrameworkMarshallers.enum<RdMessageBoxType>() }
}

enum class RdMessageBoxIconType { Error, Warning, Info;
    companion object { val marshaller = FrameworkMarshallers.enum<RdMessageBoxIconType>() }
}

/** The button the user chose. */
enum class RdMessageBoxResponse { OK, CANCEL, YES, NO;
    /**
     * Encodes the call's response. It goes by ordinal, so reordering the constants changes which
     * button the other side reads.
     */
    companion object { val marshaller = FrameworkMarshallers.enum<RdMessageBoxResponse>() }
}

/**
 * A message box the backend asks the front end to show: its caption, message, buttons and icon.
 */
data class RdMessageBoxModel(
    val caption: String,
    val message: String,
    val type: RdMessageBoxType,
    val iconType: RdMessageBoxIconType
) {
    companion object : IMarshaller<RdMessageBoxModel> {
        override val _type: KClass<RdMessageBoxModel> = RdMessageBoxModel::class
        override val id: RdId get() = RdId.Null.mix("RdMessageBoxModel")

        /**
         * Reads caption, message, then type and icon as ordinals, in write's order; an ordinal
         * written for a constant the reader lacks cannot map back.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdMessageBoxModel =
            RdMessageBoxModel(buffer.readString(), buffer.readString(), buffer.readEnum<RdMessageBoxType>(), buffer.readEnum<RdMessageBoxIconType>())

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdMessageBoxModel) {
            buffer.writeString(value.caption)
            buffer.writeString(value.message)
            buffer.writeEnum(value.type)
            buffer.writeEnum(value.iconType)
        }
    }
}

/**
 * The message boxes of the backend: it calls [messageBox] and gets the chosen button back.
 */
class MessageBoxModel private constructor(
    private val _messageBox: RdCall<RdMessageBoxModel, RdMessageBoxResponse>
) : RdExtBase() {
    //companion

    companion object : ISerializersOwner {

        override fun registerSerializersCore(serializers: ISerializers)  {
            // RdMessageBoxModel is the call's request type.
            serializers.register(RdMessageBoxModel)
        }


        /**
         * Ignores lifetime and protocol and makes the same fresh model the messageBoxModel lambda
         * makes.
         */
        fun create(lifetime: Lifetime, protocol: IProtocol): MessageBoxModel = MessageBoxModel()

        const val serializationHash = -5120583317302279405L

    }
    override val serializersOwner: ISerializersOwner get() = MessageBoxModel
    override val serializationHash: Long get() = MessageBoxModel.serializationHash

    //fields
    val messageBox: RdCall<RdMessageBoxModel, RdMessageBoxResponse> get() = _messageBox

    init {
        bindableChildren.add("messageBox" to _messageBox)
    }

    //secondary constructor
    internal constructor(
    ) : this(
        RdCall<RdMessageBoxModel, RdMessageBoxResponse>(RdMessageBoxModel, RdMessageBoxResponse.marshaller)
    )

    //deepClone
    override fun deepClone(): MessageBoxModel   {
        // Returns a model with a new, unbound call; nothing is carried over.
        return MessageBoxModel()
    }
}
/**
 * Returns the extension already made for this class on the protocol, or else makes one, so each
 * protocol holds at most one MessageBoxModel.
 */
val IProtocol.messageBoxModel get() = getOrCreateExtension(MessageBoxModel::class) { MessageBoxModel() }
