// Stand-in for the host's protocol model of the backend error checker: find the syntax errors of a text given for a
// file, or the semantic errors of a file as the backend holds it (its length given to check it is the same text).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.reflect.KClass

abstract class FindErrorsArgs(val filePath: String) {
  companion object : IAbstractDeclaration<FindErrorsArgs> {
    /**
     * In this stub, arguments of a kind with an unregistered id throw IllegalStateException. The
     * rd-generated model instead reads filePath and keeps the rest of the object's bytes in an
     * instance of an unknown kind.
     */
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): FindErrorsArgs =
      throw IllegalStateException("Unknown find errors args type $unknownId")
  }
}

class FindSyntaxErrorsArgs(filePath: String, val text: String) : FindErrorsArgs(filePath) {
  companion object : IMarshaller<FindSyntaxErrorsArgs> {
    override val _type: KClass<FindSyntaxErrorsArgs> = FindSyntaxErrorsArgs::class
    override val id: RdId get() = RdId.Null.mix("FindSyntaxErrorsArgs")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = FindSyntaxErrorsArgs(buffer.readString(), buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FindSyntaxErrorsArgs) {
      buffer.writeString(value.filePath)
      buffer.writeString(value.text)
    }
  }
}

class FindSemanticErrorsArgs(filePath: String, val textLength: Int) : FindErrorsArgs(filePath) {
  companion object : IMarshaller<FindSemanticErrorsArgs> {
    override val _type: KClass<FindSemanticErrorsArgs> = FindSemanticErrorsArgs::class
    override val id: RdId get() = RdId.Null.mix("FindSemanticErrorsArgs")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = FindSemanticErrorsArgs(buffer.readString(), buffer.readInt())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FindSemanticErrorsArgs) {
      buffer.writeString(value.filePath)
      buffer.writeInt(value.textLength)
    }
  }
}

data class BackendError(val offset: Int, val text: String) {
  companion object : IMarshaller<BackendError> {
    override val _type: KClass<BackendError> = BackendError::class
    override val id: RdId get() = RdId.Null.mix("BackendError")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = BackendError(buffer.readInt(), buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BackendError) {
      buffer.writeInt(value.offset)
      buffer.writeString(value.text)
    }
  }
}

/** The errors found; null when the file could not be checked. */
data class FindErrorsResult(val errors: List<BackendError>?) {
  companion object : IMarshaller<FindErrorsResult> {
    override val _type: KClass<FindErrorsResult> = FindErrorsResult::class
    override val id: RdId get() = RdId.Null.mix("FindErrorsResult")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = FindErrorsResult(buffer.readNullable { buffer.readList { BackendError.read(ctx, buffer) } })
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FindErrorsResult) =
      buffer.writeNullable(value.errors) { errors -> buffer.writeList(errors) { BackendError.write(ctx, buffer, it) } }
  }
}

class RiderBackendErrorCheckerModel private constructor(private val _findErrors: RdCall<FindErrorsArgs, FindErrorsResult>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(FindSyntaxErrorsArgs)
      serializers.register(FindSemanticErrorsArgs)
    }

    fun create(lifetime: Lifetime, solution: Solution): RiderBackendErrorCheckerModel = RiderBackendErrorCheckerModel()
  }

  override val serializersOwner: ISerializersOwner get() = RiderBackendErrorCheckerModel
  override val serializationHash: Long get() = -2093316437727604105L

  val findErrors: RdCall<FindErrorsArgs, FindErrorsResult> get() = _findErrors

  init {
    bindableChildren.add("findErrors" to _findErrors)
  }

  internal constructor() : this(RdCall(AbstractPolymorphic(FindErrorsArgs), FindErrorsResult))

  override fun deepClone() = RiderBackendErrorCheckerModel()
}

val Solution.riderBackendErrorCheckerModel: RiderBackendErrorCheckerModel
  get() = getOrCreateExtension(RiderBackendErrorCheckerModel::class) { RiderBackendErrorCheckerModel() }
