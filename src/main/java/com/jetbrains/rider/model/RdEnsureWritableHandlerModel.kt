/*
 * Wires an rd extension of IProtocol with two calls and one signal. The isWritable call takes a
 * path and returns a boolean. The makeWritable call takes a MakeWritableRequest and returns a
 * MakeWritableResponse. The isWritableChanged signal carries a single path. The two data classes
 * have companion marshallers, which the companion registers, and the response's kind is an enum
 * sent by ordinal. There is one instance per protocol, reached through the
 * rdEnsureWritableHandlerModel extension property.
 */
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
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.IPrintable
import kotlin.reflect.KClass

/** The backend asks whether files may be written and to make them writable; the front end tells when one turns read-only. */
class RdEnsureWritableHandlerModel private constructor(
  private val _isWritable: RdCall<String, Boolean>,
  private val _makeWritable: RdCall<MakeWritableRequest, MakeWritableResponse>,
  private val _isWritableChanged: RdSignal<String>
) : RdExtBase() {
  /**
   * Registers the marshallers of the two data classes that makeWritable carries.
   */
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(MakeWritableRequest)
      serializers.register(MakeWritableResponse)
    }

    /**
     * The factory that getOrCreateExtension invokes for this protocol.
     */
    fun create(lifetime: Lifetime, protocol: IProtocol): RdEnsureWritableHandlerModel = RdEnsureWritableHandlerModel()

    const val serializationHash = -3317702930716338861L
  }

  override val serializersOwner: ISerializersOwner get() = RdEnsureWritableHandlerModel
  override val serializationHash: Long get() = RdEnsureWritableHandlerModel.serializationHash

  /** Whether the file at the path may be written. */
  val isWritable: RdCall<String, Boolean> get() = _isWritable
  /**
   * Takes every path in one request and returns one response for the batch as a whole, not one per
   * file.
   */
  val makeWritable: RdCall<MakeWritableRequest, MakeWritableResponse> get() = _makeWritable
  /** The path of a file that became read-only. */
  val isWritableChanged: RdSignal<String> get() = _isWritableChanged

  /**
   * The names given here label the three members when the extension binds.
   */
  init {
    bindableChildren.add("isWritable" to _isWritable)
    bindableChildren.add("makeWritable" to _makeWritable)
    bindableChildren.add("isWritableChanged" to _isWritableChanged)
  }

  /**
   * Pairs each member with its marshallers: a String path with a Bool for isWritable, the two
   * companions for makeWritable, and a String for the signal.
   */
  private constructor() : this(
    RdCall(FrameworkMarshallers.String, FrameworkMarshallers.Bool),
    RdCall(MakeWritableRequest, MakeWritableResponse),
    RdSignal(FrameworkMarshallers.String)
  )

  override fun deepClone() = RdEnsureWritableHandlerModel()
}

/**
 * getOrCreateExtension keys on the class, so each protocol builds the model once and returns the
 * same instance afterwards.
 */
val IProtocol.rdEnsureWritableHandlerModel: RdEnsureWritableHandlerModel
  get() = getOrCreateExtension(RdEnsureWritableHandlerModel::class) { RdEnsureWritableHandlerModel.create(lifetime, this) }

/** The files to make writable. */
data class MakeWritableRequest(val paths: List<String>) : IPrintable {
  companion object : IMarshaller<MakeWritableRequest> {
    override val _type: KClass<MakeWritableRequest> = MakeWritableRequest::class
    override val id: RdId get() = RdId.Null.mix("MakeWritableRequest")
    /**
     * readList reads the count written by writeList and then that many strings, so an empty
     * request costs only the count.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = MakeWritableRequest(buffer.readList { buffer.readString() })
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: MakeWritableRequest) =
      buffer.writeList(value.paths) { buffer.writeString(it) }
  }
}

/**
 * writeEnum and readEnum carry the ordinal, so the order of these constants is part of the wire
 * format.
 */
enum class RdMakeWritableResultKind { SUCCESS, FAILED, CANCELLED }

/** The outcome, with a message saying what failed, if anything did. */
data class MakeWritableResponse(val message: String?, val kind: RdMakeWritableResultKind) : IPrintable {
  companion object : IMarshaller<MakeWritableResponse> {
    override val _type: KClass<MakeWritableResponse> = MakeWritableResponse::class
    override val id: RdId get() = RdId.Null.mix("MakeWritableResponse")
    /**
     * Kotlin evaluates constructor arguments left to right, so the nullable message is read before
     * the kind, matching the order in write.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      MakeWritableResponse(buffer.readNullable { buffer.readString() }, buffer.readEnum<RdMakeWritableResultKind>())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: MakeWritableResponse) {
      buffer.writeNullable(value.message) { buffer.writeString(it) }
      buffer.writeEnum(value.kind)
    }
  }
}
