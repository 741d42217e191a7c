// Stand-in for the host's protocol model of patch-engine requests: the front end's requests and the backend's answers,
// the versions of the items both sides keep, and the reset of the backend's editors to a patch of the front end.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.UniversalMarshaller
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable

/** A request as the backend gets it: its id, its kind (the request model's class), what it asks, the editor and lookup it is about, and the front end's patch it carries. */
data class RdRequestInfo(val requestId: Long, val kind: String, val description: String, val textControlId: TextControlId? = null, val lookupSessionId: Int? = null,
                         val patch: RdPatch = RdPatch(emptyList()))

/** The backend's answer to one request. */
abstract class RdResponse {
  abstract val requestId: Long
}

/** Done; [patch] is what the backend changed doing it. */
data class RdSuccessResponse(override val requestId: Long, val patch: RdPatch) : RdResponse()

/** Not done now: ask again; [metadata] tells why (e.g. a component the request needs is not ready yet). */
data class RdRetryResponse(override val requestId: Long, val metadata: String?) : RdResponse()

/** Failed: the backend could not apply the request to its copy. */
data class RdFailureResponse(override val requestId: Long, val message: String) : RdResponse()

/** The version of a document as one side has it. */
data class RdPatchDocumentVersion(val version: AbstractDocumentVersion, val text: String, override val id: RdDocumentId) : RdPatchItemVersion()

/** The version of an editor's carets as one side has it, with the offset of its caret then (as a document's version has its text), when known. */
data class RdPatchEditorVersion(val version: RdAbstractEditorVersion, override val id: TextControlId, val caretOffset: Int? = null) : RdPatchItemVersion()

/** Opaque patch item of a kind this side does not know, kept as its text. */
data class RdUnknownPatchItem(val text: String) : RdPatchItem()

object RequestResponseSerializers {
  private val fileDocumentId = FrameworkMarshallers.create(RdFileDocumentId::class,
    { b -> RdFileDocumentId(b.readString(), b.readString()) }, { b, v -> b.writeString(v.filePath); b.writeString(v.protocol) })
  private val documentIdSzr = AbstractPolymorphic(RdDocumentId)

  val requestInfo: IMarshaller<RdRequestInfo> = object : IMarshaller<RdRequestInfo> {
    override val _type = RdRequestInfo::class
    override val id: RdId get() = RdId.Null.mix("RdRequestInfo")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdRequestInfo(buffer.readLong(), buffer.readString(), buffer.readString(),
      buffer.readNullable { TextControlId.read(ctx, buffer) }, buffer.readNullable { buffer.readInt() }, readPatch(ctx, buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdRequestInfo) {
      buffer.writeLong(value.requestId); buffer.writeString(value.kind); buffer.writeString(value.description)
      buffer.writeNullable(value.textControlId) { TextControlId.write(ctx, buffer, it) }; buffer.writeNullable(value.lookupSessionId) { buffer.writeInt(it) }
      writePatch(ctx, buffer, value.patch)
    }
  }

  /**
   * Patch items go as their texts (the other side knows what was changed, not how to apply it), a command's start (its name and group) and finish as such;
   * then the versions the patch leaves its items at (a document's with its text after), which the other side takes as its own.
   */
  private fun readPatch(ctx: SerializationCtx, b: AbstractBuffer) = RdPatch(b.readList {
    when (b.readInt()) {
      1 -> RdCommandItem(RdPatchCommandDescriptorStart(b.readString(), null, RdBackendCommand(b.readString()), false))
      2 -> RdCommandItem(RdPatchCommandDescriptorFinish())
      else -> RdUnknownPatchItem(b.readString())
    }
  }, updatedItemVersions = b.readList { itemVersion.read(ctx, b) })
  private fun writePatch(ctx: SerializationCtx, b: AbstractBuffer, v: RdPatch) {
    b.writeList(v.changes) {
      when (val command = (it as? RdCommandItem)?.descriptor) {
        is RdPatchCommandDescriptorStart -> { b.writeInt(1); b.writeString(command.name); b.writeString((command.groupId as? RdBackendCommand)?.id ?: "") }
        is RdPatchCommandDescriptorFinish -> b.writeInt(2)
        else -> { b.writeInt(0); b.writeString((it as? RdUnknownPatchItem)?.text ?: it.toString()) }
      }
    }
    b.writeList(v.updatedItemVersions) { itemVersion.write(ctx, b, it) }
  }

  val patch: ISerializer<RdPatch> = UniversalMarshaller(RdPatch::class, ::readPatch, ::writePatch)

  private val success = UniversalMarshaller(RdSuccessResponse::class,
    { ctx, b -> RdSuccessResponse(b.readLong(), readPatch(ctx, b)) }, { ctx, b, v -> b.writeLong(v.requestId); writePatch(ctx, b, v.patch) })
  private val retry = FrameworkMarshallers.create(RdRetryResponse::class,
    { b -> RdRetryResponse(b.readLong(), b.readNullable { b.readString() }) },
    { b, v -> b.writeLong(v.requestId); b.writeNullable(v.metadata) { b.writeString(it) } })
  private val failure = FrameworkMarshallers.create(RdFailureResponse::class,
    { b -> RdFailureResponse(b.readLong(), b.readString()) }, { b, v -> b.writeLong(v.requestId); b.writeString(v.message) })

  val response: ISerializer<RdResponse> = AbstractPolymorphic(object : IAbstractDeclaration<RdResponse> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdResponse =
      throw IllegalStateException("Unknown response type $unknownId")
  })

  /** Document versions go as the patch-engine version (front end's and backend's counts), editor versions as that and their caret model's count. */
  private val documentVersion = object : IMarshaller<RdPatchDocumentVersion> {
    override val _type = RdPatchDocumentVersion::class
    override val id: RdId get() = RdId.Null.mix("RdPatchDocumentVersion")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RdPatchDocumentVersion(RdDocumentVersion(buffer.readInt(), buffer.readInt()), buffer.readString(), documentIdSzr.read(ctx, buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdPatchDocumentVersion) {
      val v = value.version as RdDocumentVersion
      buffer.writeInt(v.frontendVersion); buffer.writeInt(v.backendVersion); buffer.writeString(value.text)
      documentIdSzr.write(ctx, buffer, value.id)
    }
  }
  private val editorVersion = object : IMarshaller<RdPatchEditorVersion> {
    override val _type = RdPatchEditorVersion::class
    override val id: RdId get() = RdId.Null.mix("RdPatchEditorVersion")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RdPatchEditorVersion(RdEditorVersion(RdDocumentVersion(buffer.readInt(), buffer.readInt()), buffer.readInt()), TextControlId.read(ctx, buffer),
                           buffer.readNullable { buffer.readInt() })
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdPatchEditorVersion) {
      val v = value.version as RdEditorVersion
      buffer.writeInt(v.documentVersion.frontendVersion); buffer.writeInt(v.documentVersion.backendVersion); buffer.writeInt(v.caretModelVersion)
      TextControlId.write(ctx, buffer, value.id)
      buffer.writeNullable(value.caretOffset) { buffer.writeInt(it) }
    }
  }

  val itemVersion: ISerializer<RdPatchItemVersion> = AbstractPolymorphic(object : IAbstractDeclaration<RdPatchItemVersion> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdPatchItemVersion =
      throw IllegalStateException("Unknown item version type $unknownId")
  })

  fun register(serializers: ISerializers) {
    listOf(fileDocumentId, success, retry, failure, documentVersion, editorVersion, requestInfo).forEach(serializers::register)
  }
}

/** The requests of the front end's patch engine, answered by the backend, under the documents' model. */
class RequestResponseModel private constructor(
  private val _request: RdCall<RdRequestInfo, RdResponse>,
  private val _resetEditorStates: RdCall<RdPatch, Unit>,
  private val _backendPatch: RdSignal<RdPatch>
) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) = RequestResponseSerializers.register(serializers)
  }

  override val serializersOwner: ISerializersOwner get() = RequestResponseModel
  override val serializationHash: Long get() = 4183529920346812231L

  /** A request of the front end; the answer says whether it was done, is to be asked again, or failed. */
  val request: RdCall<RdRequestInfo, RdResponse> get() = _request
  /** The backend takes the front end's texts and carets in the patch as its own. */
  val resetEditorStates: RdCall<RdPatch, Unit> get() = _resetEditorStates
  /** A patch the backend sends on its own: what it changes on no request of the front end's (e.g. a rename's command). */
  val backendPatch: RdSignal<RdPatch> get() = _backendPatch

  init {
    bindableChildren.add("request" to _request)
    bindableChildren.add("resetEditorStates" to _resetEditorStates)
    bindableChildren.add("backendPatch" to _backendPatch)
  }

  constructor() : this(RdCall(RequestResponseSerializers.requestInfo, RequestResponseSerializers.response),
                       RdCall(RequestResponseSerializers.patch, FrameworkMarshallers.Void), RdSignal(RequestResponseSerializers.patch))

  override fun deepClone() = RequestResponseModel()
}

val DocumentsOperationModel.requestResponseModel: RequestResponseModel
  get() = getOrCreateExtension(RequestResponseModel::class) { RequestResponseModel() }
