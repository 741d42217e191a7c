/*
 * Keeps the document ids the front end hands out, together with what is known about each one.
 * RdFrontendDocumentId names a document by project and number, and it is the key of the
 * documentInfo map, whose values give each document's path and project-model element. New ids are
 * requested through createDocumentId. Closed documents and editors are reported through two
 * signals whose payloads double as patch items. Every struct marshals its fields in declaration
 * order. Abstract document ids go through a polymorphic serializer, which depends on the subtypes
 * that the companion registers.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

/** A document the front end named: the project it belongs to and its number there. */
class RdFrontendDocumentId(val projectId: RdProjectId, val documentId: Int) : RdDocumentId() {
  override fun print(printer: PrettyPrinter) = printer.print(toString())
  /**
   * An id is equal only to another RdFrontendDocumentId with the same project and number. hashCode
   * below uses the same two fields, so equal ids always hash alike, as the map keys need.
   */
  override fun equals(other: Any?) = other is RdFrontendDocumentId && other.projectId == projectId && other.documentId == documentId
  /**
   * For a project id hashing to 7 and a number of 3, this gives 7 * 31 + 3 = 220; a result too
   * large for an Int wraps, as Int arithmetic does.
   */
  override fun hashCode() = projectId.hashCode() * 31 + documentId
  /**
   * Shows projectId.value rather than the whole projectId, so a value of 5 and a number of 12
   * print as RdFrontendDocumentId(5, 12); print uses this same text.
   */
  override fun toString() = "RdFrontendDocumentId(${projectId.value}, $documentId)"

  companion object : IMarshaller<RdFrontendDocumentId> {
    override val _type: KClass<RdFrontendDocumentId> = RdFrontendDocumentId::class
    override val id: RdId get() = RdId.Null.mix("RdFrontendDocumentId")
    /**
     * The project id is read first, then the number as an Int, matching the order write uses.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdFrontendDocumentId(RdProjectId.read(ctx, buffer), buffer.readInt())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdFrontendDocumentId) {
      RdProjectId.write(ctx, buffer, value.projectId)
      buffer.writeInt(value.documentId)
    }
  }
}

/** Where a front-end document lives: its path, and the project-model element it belongs to (0 for none, null unknown). */
data class RdFrontendDocumentInfo(val path: String, val projectModelId: Int?) : IPrintable {
  override fun print(printer: PrettyPrinter) = printer.print(toString())

  companion object : IMarshaller<RdFrontendDocumentInfo> {
    override val _type: KClass<RdFrontendDocumentInfo> = RdFrontendDocumentInfo::class
    override val id: RdId get() = RdId.Null.mix("RdFrontendDocumentInfo")
    // The project-model id travels behind a presence flag, so null and 0 stay distinct across the
    // round trip.
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdFrontendDocumentInfo(buffer.readString(), buffer.readNullable { buffer.readInt() })
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdFrontendDocumentInfo) {
      buffer.writeString(value.path)
      buffer.writeNullable(value.projectModelId) { buffer.writeInt(it) }
    }
  }
}

/** The backend asks for the front-end id of the document at [path]. */
data class RdCreateDocumentIdRequest(val path: String, val projectModelId: Int?) {
  companion object : IMarshaller<RdCreateDocumentIdRequest> {
    override val _type: KClass<RdCreateDocumentIdRequest> = RdCreateDocumentIdRequest::class
    override val id: RdId get() = RdId.Null.mix("RdCreateDocumentIdRequest")
    /**
     * Same wire form as RdFrontendDocumentInfo, a string and then a flagged Int, though the two
     * types keep separate ids.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdCreateDocumentIdRequest(buffer.readString(), buffer.readNullable { buffer.readInt() })
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCreateDocumentIdRequest) {
      buffer.writeString(value.path)
      buffer.writeNullable(value.projectModelId) { buffer.writeInt(it) }
    }
  }
}

/**
 * The answer to createDocumentId holds the new id and its info, written id first. Each part goes
 * through its own marshaller, so their formats nest unchanged.
 */
data class RdCreateDocumentIdResult(val documentId: RdFrontendDocumentId, val info: RdFrontendDocumentInfo) {
  companion object : IMarshaller<RdCreateDocumentIdResult> {
    override val _type: KClass<RdCreateDocumentIdResult> = RdCreateDocumentIdResult::class
    override val id: RdId get() = RdId.Null.mix("RdCreateDocumentIdResult")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RdCreateDocumentIdResult(RdFrontendDocumentId.read(ctx, buffer), RdFrontendDocumentInfo.read(ctx, buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCreateDocumentIdResult) {
      RdFrontendDocumentId.write(ctx, buffer, value.documentId)
      RdFrontendDocumentInfo.write(ctx, buffer, value.info)
    }
  }
}

/**
 * File-private and shared by DocumentClosedChange's read and write. It wraps the abstract
 * RdDocumentId so that each value carries its concrete type's id, which resolves only for subtypes
 * registered with the serializers.
 */
private val documentIdSerializer = AbstractPolymorphic(RdDocumentId)

/** The backend closed a document; as a patch item it tells the patch engine so. */
class DocumentClosedChange(val documentId: RdDocumentId) : RdPatchItem(), IPrintable {
  // Prints the id through its own toString, so a front-end id comes out as
  // DocumentClosedChange(RdFrontendDocumentId(5, 12)).
  override fun print(printer: PrettyPrinter) = printer.print("DocumentClosedChange($documentId)")

  companion object : IMarshaller<DocumentClosedChange> {
    override val _type: KClass<DocumentClosedChange> = DocumentClosedChange::class
    override val id: RdId get() = RdId.Null.mix("DocumentClosedChange")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = DocumentClosedChange(documentIdSerializer.read(ctx, buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: DocumentClosedChange) = documentIdSerializer.write(ctx, buffer, value.documentId)
  }
}

/** The backend closed an editor; as a patch item it tells the patch engine so. */
class EditorClosedChange(val textControlId: TextControlId) : RdPatchItem(), IPrintable {
  override fun print(printer: PrettyPrinter) = printer.print("EditorClosedChange($textControlId)")

  companion object : IMarshaller<EditorClosedChange> {
    override val _type: KClass<EditorClosedChange> = EditorClosedChange::class
    override val id: RdId get() = RdId.Null.mix("EditorClosedChange")
    // Only the editor id goes on the wire, because the change has no other state.
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = EditorClosedChange(TextControlId.read(ctx, buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: EditorClosedChange) = TextControlId.write(ctx, buffer, value.textControlId)
  }
}

/** The solution's documents named by the front end: where each lives, and the backend's questions about them. */
class RiderDocumentModel private constructor(
  private val _documentInfo: RdMap<RdFrontendDocumentId, RdFrontendDocumentInfo>,
  private val _initialize: RdCall<Unit, Unit>,
  private val _documentClosedOnBackend: RdSignal<DocumentClosedChange>,
  private val _textControlClosedOnBackend: RdSignal<EditorClosedChange>,
  private val _createDocumentId: RdCall<RdCreateDocumentIdRequest, RdCreateDocumentIdResult>
) : RdExtBase() {
  companion object : ISerializersOwner {
    /**
     * Registers the document-id subtypes that the polymorphic serializer above must resolve;
     * reading a DocumentClosedChange that holds a subtype not registered here would fail.
     */
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(RdFrontendDocumentId)
      serializers.register(RdProjectFileDocumentId)
    }

    /**
     * Ignores both the lifetime and the solution and returns a new, unbound model; the getter at
     * the end binds it through getOrCreateExtension.
     */
    fun create(lifetime: Lifetime, solution: Solution): RiderDocumentModel = RiderDocumentModel()

    const val serializationHash = 5218830167540277703L
  }

  override val serializersOwner: ISerializersOwner get() = RiderDocumentModel
  override val serializationHash: Long get() = RiderDocumentModel.serializationHash

  /**
   * Keyed by RdFrontendDocumentId, so lookups rely on the equals and hashCode defined for that
   * class.
   */
  val documentInfo: IMutableViewableMap<RdFrontendDocumentId, RdFrontendDocumentInfo> get() = _documentInfo
  /** Answered once the front end handles the backend's questions. */
  val initialize: RdCall<Unit, Unit> get() = _initialize
  val documentClosedOnBackend: ISignal<DocumentClosedChange> get() = _documentClosedOnBackend
  val textControlClosedOnBackend: ISignal<EditorClosedChange> get() = _textControlClosedOnBackend
  val createDocumentId: RdCall<RdCreateDocumentIdRequest, RdCreateDocumentIdResult> get() = _createDocumentId

  init {
    bindableChildren.add("documentInfo" to _documentInfo)
    bindableChildren.add("initialize" to _initialize)
    bindableChildren.add("documentClosedOnBackend" to _documentClosedOnBackend)
    bindableChildren.add("textControlClosedOnBackend" to _textControlClosedOnBackend)
    bindableChildren.add("createDocumentId" to _createDocumentId)
  }

  /**
   * Builds each child with its marshallers. The order must follow the primary constructor's
   * parameters, and the two signals differ only in their payload type.
   */
  private constructor() : this(
    RdMap(RdFrontendDocumentId, RdFrontendDocumentInfo),
    RdCall(FrameworkMarshallers.Void, FrameworkMarshallers.Void),
    RdSignal(DocumentClosedChange),
    RdSignal(EditorClosedChange),
    RdCall(RdCreateDocumentIdRequest, RdCreateDocumentIdResult)
  )

  override fun deepClone() = RiderDocumentModel()
}

/**
 * Created once per solution on first access; create ignores the Eternal lifetime passed here.
 */
val Solution.riderDocumentModel: RiderDocumentModel
  get() = getOrCreateExtension(RiderDocumentModel::class) { RiderDocumentModel.create(Lifetime.Eternal, this) }
