// Stand-in for the host's protocol model of quick documentation: the documentation sessions the backend has open,
// by id (what they show, their text control, following a link, fetching again), and the lightweight session the
// front end asks for at an offset of a text control.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.ISignal

private val quickDocCtx = SerializationCtx(Serializers())

/** What a documentation session shows of an element: its description and, for a .NET element, its CLR name. */
data class QuickDocElementInfo(val descriptionHtml: String, val elementCLRName: String?) {
  companion object : IMarshaller<QuickDocElementInfo> by FrameworkMarshallers.create(QuickDocElementInfo::class,
    { b -> QuickDocElementInfo(b.readString(), b.readNullable { b.readString() }) },
    { b, v -> b.writeString(v.descriptionHtml); b.writeNullable(v.elementCLRName) { b.writeString(it) } })
}

/** A link followed in a documentation popup. */
data class QuickDocNavigationArgs(val url: String) {
  companion object : IMarshaller<QuickDocNavigationArgs> by FrameworkMarshallers.create(QuickDocNavigationArgs::class,
    { b -> QuickDocNavigationArgs(b.readString()) }, { b, v -> b.writeString(v.url) })
}

/** Where the front end asks for documentation: a text control and an offset in it. */
data class QuickDocRequest(val textControl: TextControlId, val offset: Int) {
  companion object : IMarshaller<QuickDocRequest> by FrameworkMarshallers.create(QuickDocRequest::class,
    { b -> QuickDocRequest(TextControlId.read(quickDocCtx, b), b.readInt()) },
    { b, v -> TextControlId.write(quickDocCtx, b, v.textControl); b.writeInt(v.offset) })
}

/** Documentation the backend gives for one request, with nothing kept open. */
data class LightweightQuickDocSession(val initialInfo: QuickDocElementInfo) {
  companion object : IMarshaller<LightweightQuickDocSession> by FrameworkMarshallers.create(LightweightQuickDocSession::class,
    { b -> LightweightQuickDocSession(QuickDocElementInfo.read(quickDocCtx, b)) }, { b, v -> QuickDocElementInfo.write(quickDocCtx, b, v.initialInfo) })
}

/** A documentation session of the backend: what it shows first, in which text control, and its calls. */
class QuickDocSession private constructor(
  val initialInfo: QuickDocElementInfo,
  val textControl: TextControlId?,
  private val _navigate: RdSignal<QuickDocNavigationArgs>,
  private val _fetchQuickDocAgain: RdCall<Unit, QuickDocElementInfo>,
  private val _getElementInfo: RdCall<String, QuickDocElementInfo?>
) : RdBindableBase() {
  constructor(initialInfo: QuickDocElementInfo, textControl: TextControlId?) : this(initialInfo, textControl, RdSignal(QuickDocNavigationArgs),
    RdCall(FrameworkMarshallers.Void, QuickDocElementInfo), RdCall(FrameworkMarshallers.String, QuickDocElementInfo.nullable()))

  /** The front end follows a link of the popup. */
  val navigate: ISignal<QuickDocNavigationArgs> get() = _navigate
  /** Asks the documentation of the session's element again (the lookup's item changed). */
  val fetchQuickDocAgain: RdCall<Unit, QuickDocElementInfo> get() = _fetchQuickDocAgain
  /** The documentation of the element a link of the popup names. */
  val getElementInfo: RdCall<String, QuickDocElementInfo?> get() = _getElementInfo

  init {
    bindableChildren.add("navigate" to _navigate)
    bindableChildren.add("fetchQuickDocAgain" to _fetchQuickDocAgain)
    bindableChildren.add("getElementInfo" to _getElementInfo)
  }

  override fun deepClone() = QuickDocSession(initialInfo, textControl)

  companion object : ISerializer<QuickDocSession> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): QuickDocSession {
      val id = RdId.read(buffer)
      return QuickDocSession(QuickDocElementInfo.read(ctx, buffer), buffer.readNullable { TextControlId.read(ctx, buffer) })
        .also { it.identify(Identities(IdKind.Client), id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: QuickDocSession) {
      value.rdid.write(buffer)
      QuickDocElementInfo.write(ctx, buffer, value.initialInfo)
      buffer.writeNullable(value.textControl) { TextControlId.write(ctx, buffer, it) }
    }
  }
}

class QuickDocHostModel private constructor(
  private val _quickDocSessions: RdMap<Int, QuickDocSession>,
  private val _getLightweightQuickDoc: RdCall<QuickDocRequest, LightweightQuickDocSession?>
) : RdExtBase() {
  companion object : ISerializersOwner {
    /** The file document ids the sessions' text controls name. */
    private val fileDocumentId: IMarshaller<RdFileDocumentId> = FrameworkMarshallers.create(RdFileDocumentId::class,
      { b -> RdFileDocumentId(b.readString(), b.readString()) }, { b, v -> b.writeString(v.filePath); b.writeString(v.protocol) })

    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(fileDocumentId)
    }

    fun create(lifetime: Lifetime, solution: Solution): QuickDocHostModel = QuickDocHostModel()
  }

  override val serializersOwner: ISerializersOwner get() = QuickDocHostModel
  override val serializationHash: Long get() = 6601377915011232741L

  val quickDocSessions: IMutableViewableMap<Int, QuickDocSession> get() = _quickDocSessions
  /** The documentation at an offset of a text control, null where there is none. */
  val getLightweightQuickDoc: RdCall<QuickDocRequest, LightweightQuickDocSession?> get() = _getLightweightQuickDoc

  init {
    bindableChildren.add("quickDocSessions" to _quickDocSessions)
    bindableChildren.add("getLightweightQuickDoc" to _getLightweightQuickDoc)
  }

  internal constructor() : this(RdMap(FrameworkMarshallers.Int, QuickDocSession), RdCall(QuickDocRequest, LightweightQuickDocSession.nullable()))

  override fun deepClone() = QuickDocHostModel()
}

val Solution.quickDocHostModel: QuickDocHostModel
  get() = getOrCreateExtension(QuickDocHostModel::class) { QuickDocHostModel() }
