/*
 * Declares the wire types of the call hierarchy protocol and their serializers. CallHierarchyModel
 * is attached to a Solution as an extension and offers one call that turns the front end's data
 * context into a session, or null. A session carries its root element and four bound endpoints: a
 * call for the children of an element id, and signals to set the direction, refresh and navigate.
 * The ids passed to getChildren and navigate are the RdCallHierarchyElement.id values the session
 * itself sent. Each marshaller writes fields in the order its read takes them, so the two must
 * change together.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdDataContextEntry
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.reflect.KClass

/** Which way a call hierarchy goes from its root: to the callers or to the callees. */
enum class RdCallHierarchyViewType {
  Callers, Callees;

  companion object : IMarshaller<RdCallHierarchyViewType> {
    override val _type: KClass<RdCallHierarchyViewType> = RdCallHierarchyViewType::class
    /**
     * The id is derived from the type name with RdId.Null.mix, as for each marshaller in this
     * file, so renaming a type changes its id.
     */
    override val id: RdId get() = RdId.Null.mix("RdCallHierarchyViewType")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdCallHierarchyViewType = buffer.readEnum()
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCallHierarchyViewType) = buffer.writeEnum(value)
  }
}

/** A member in a call hierarchy: the session's id of it, its styled text, its file and icon. */
data class RdCallHierarchyElement(val id: Int, val text: RichTextModel, val filePath: String, val icon: IconModel?) {
  companion object : IMarshaller<RdCallHierarchyElement> {
    /**
     * The icon may be absent; the nullable wrapper lets null pass, and the polymorphic serializer
     * keeps the concrete IconModel type so any subclass reads back.
     */
    private val iconSerializer = AbstractPolymorphic(IconModel).nullable()
    override val _type: KClass<RdCallHierarchyElement> = RdCallHierarchyElement::class
    override val id: RdId get() = RdId.Null.mix("RdCallHierarchyElement")

    /**
     * Constructor arguments are evaluated left to right, so the reads take the buffer in write's
     * order: id, text, path, icon.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RdCallHierarchyElement(buffer.readInt(), RichTextModel.read(ctx, buffer), buffer.readString(), iconSerializer.read(ctx, buffer))

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCallHierarchyElement) {
      buffer.writeInt(value.id)
      RichTextModel.write(ctx, buffer, value.text)
      buffer.writeString(value.filePath)
      iconSerializer.write(ctx, buffer, value.icon)
    }
  }
}

/** The front end's data context when the hierarchy was asked for. */
data class RdCallHierarchySessionStartArgs(val dataContext: List<RdDataContextEntry>) {
  companion object : IMarshaller<RdCallHierarchySessionStartArgs> {
    override val _type: KClass<RdCallHierarchySessionStartArgs> = RdCallHierarchySessionStartArgs::class
    override val id: RdId get() = RdId.Null.mix("RdCallHierarchySessionStartArgs")
    /**
     * The data context is read back as a list of entries, each by RdDataContextEntry's own
     * marshaller, in the order written.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdCallHierarchySessionStartArgs(buffer.readList { RdDataContextEntry.read(ctx, buffer) })
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCallHierarchySessionStartArgs) =
      buffer.writeList(value.dataContext) { RdDataContextEntry.write(ctx, buffer, it) }
  }
}

/**
 * What navigate sends: an element id the session gave out and whether focus should be requested.
 */
data class RdCallHierarchySessionNavigateArgs(val elementId: Int, val requestFocus: Boolean) {
  companion object : IMarshaller<RdCallHierarchySessionNavigateArgs> {
    override val _type: KClass<RdCallHierarchySessionNavigateArgs> = RdCallHierarchySessionNavigateArgs::class
    override val id: RdId get() = RdId.Null.mix("RdCallHierarchySessionNavigateArgs")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdCallHierarchySessionNavigateArgs(buffer.readInt(), buffer.readBoolean())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCallHierarchySessionNavigateArgs) {
      buffer.writeInt(value.elementId)
      buffer.writeBoolean(value.requestFocus)
    }
  }
}

/**
 * A call hierarchy the backend keeps for the front end: its root, the children of an element by id for the view
 * type set last, navigation to an element, and refresh.
 */
class RdCallHierarchySession private constructor(
  val rootElement: RdCallHierarchyElement,
  private val _getChildren: RdCall<Int, List<RdCallHierarchyElement>>,
  private val _setViewType: RdSignal<RdCallHierarchyViewType>,
  private val _refresh: RdSignal<Unit>,
  private val _navigate: RdSignal<RdCallHierarchySessionNavigateArgs>
) : RdBindableBase() {
  /**
   * Creates fresh endpoints for a root element; init registers each as a bindable child, so
   * binding the session binds all four.
   */
  constructor(rootElement: RdCallHierarchyElement) : this(
    rootElement, RdCall(FrameworkMarshallers.Int, elementsSerializer), RdSignal(RdCallHierarchyViewType),
    RdSignal(FrameworkMarshallers.Void), RdSignal(RdCallHierarchySessionNavigateArgs))

  val getChildren: RdCall<Int, List<RdCallHierarchyElement>> get() = _getChildren
  val setViewType: RdSignal<RdCallHierarchyViewType> get() = _setViewType
  val refresh: RdSignal<Unit> get() = _refresh
  val navigate: RdSignal<RdCallHierarchySessionNavigateArgs> get() = _navigate

  init {
    // These names are the keys the endpoints are bound under; both sides must use the same names.
    bindableChildren.add("getChildren" to _getChildren)
    bindableChildren.add("setViewType" to _setViewType)
    bindableChildren.add("refresh" to _refresh)
    bindableChildren.add("navigate" to _navigate)
  }

  /**
   * A clone copies only the root element; its endpoints are new, so handlers advised on the
   * original are not carried over.
   */
  override fun deepClone() = RdCallHierarchySession(rootElement)

  companion object : ISerializer<RdCallHierarchySession> {
    // The result type of getChildren: one list of elements per call, each element by its own
    // marshaller.
    private val elementsSerializer = object : ISerializer<List<RdCallHierarchyElement>> {
      override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = buffer.readList { RdCallHierarchyElement.read(ctx, buffer) }
      override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: List<RdCallHierarchyElement>) =
        buffer.writeList(value) { RdCallHierarchyElement.write(ctx, buffer, it) }
    }

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdCallHierarchySession {
      // The session's RdId is written before its fields, so read takes it first and identifies the
      // new session with it, letting its endpoints pair with the sender's.
      val id = RdId.read(buffer)
      return RdCallHierarchySession(RdCallHierarchyElement.read(ctx, buffer)).also { it.identify(Identities(IdKind.Client), id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCallHierarchySession) {
      // Same order as read: the id, then the root element.
      value.rdid.write(buffer)
      RdCallHierarchyElement.write(ctx, buffer, value.rootElement)
    }
  }
}

/** Starts call hierarchy sessions on the backend; no session where the context has no member to start from. */
class CallHierarchyModel private constructor(private val _startNewSession: RdCall<RdCallHierarchySessionStartArgs, RdCallHierarchySession?>) : RdExtBase() {
  /**
   * Registers no extra serializers; the calls and signals here are given their marshallers
   * explicitly.
   */
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}

    fun create(lifetime: Lifetime, solution: Solution): CallHierarchyModel = CallHierarchyModel()
  }

  override val serializersOwner: ISerializersOwner get() = CallHierarchyModel
  /**
   * Compared with the other side's value when the extension connects; do not edit it by hand.
   */
  override val serializationHash: Long get() = 5386113203386121917L

  val startNewSession: RdCall<RdCallHierarchySessionStartArgs, RdCallHierarchySession?> get() = _startNewSession

  init {
    bindableChildren.add("startNewSession" to _startNewSession)
  }

  /**
   * The result serializer is nullable, so the backend can answer with no session; a returned
   * session is read and identified by RdCallHierarchySession.read.
   */
  internal constructor() : this(RdCall(RdCallHierarchySessionStartArgs, RdCallHierarchySession.nullable()))

  override fun deepClone() = CallHierarchyModel()
}

/**
 * Gives the solution's single model, creating it on first access; later accesses return the same
 * instance.
 */
val Solution.callHierarchyModel: CallHierarchyModel get() = getOrCreateExtension(CallHierarchyModel::class) { CallHierarchyModel() }
