// Stand-in for the host's protocol model of backend breadcrumbs: a document's crumbs session (the offset and the
// request's timestamp the front end asks for; the crumbs the backend answers with), and each crumb.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.resharper.model.RdTextRange

/** One crumb: its text, tooltip, icon and range, the ids of the actions of its menu; [navigate] goes to it (true: selecting it). */
class CrumbModel private constructor(
  val text: String,
  val tooltip: String?,
  val icon: IconModel?,
  val textRange: RdTextRange?,
  val actions: List<String>,
  private val _navigate: RdCall<Boolean, Unit>
) : RdBindableBase() {
  constructor(text: String, tooltip: String?, icon: IconModel?, textRange: RdTextRange?, actions: List<String>) :
    this(text, tooltip, icon, textRange, actions, RdCall(FrameworkMarshallers.Bool, FrameworkMarshallers.Void))

  val navigate: RdCall<Boolean, Unit> get() = _navigate

  init {
    bindableChildren.add("navigate" to _navigate)
  }

  override fun deepClone() = CrumbModel(text, tooltip, icon, textRange, actions)

  companion object : ISerializer<CrumbModel> {
    private val iconSerializer = AbstractPolymorphic(IconModel).nullable()

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CrumbModel {
      val id = RdId.read(buffer)
      return CrumbModel(buffer.readString(), buffer.readNullable { buffer.readString() }, iconSerializer.read(ctx, buffer),
                        buffer.readNullable { RdTextRange.read(ctx, buffer) }, buffer.readList { buffer.readString() })
        .also { if (!id.isNull) it.identify(Identities(IdKind.Client), id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CrumbModel) {
      value.rdid.write(buffer)
      buffer.writeString(value.text)
      buffer.writeNullable(value.tooltip) { buffer.writeString(it) }
      iconSerializer.write(ctx, buffer, value.icon)
      buffer.writeNullable(value.textRange) { RdTextRange.write(ctx, buffer, it) }
      buffer.writeList(value.actions) { buffer.writeString(it) }
    }
  }
}

/** A request for the crumbs at [offset]; the backend sets [crumbs]. */
class CrumbSession private constructor(val offset: Int, val timestamp: Int, private val _crumbs: RdOptionalProperty<List<CrumbModel>>) : RdBindableBase() {
  constructor(offset: Int, timestamp: Int) : this(offset, timestamp, RdOptionalProperty(crumbsSerializer))

  val crumbs: IOptProperty<List<CrumbModel>> get() = _crumbs

  init {
    bindableChildren.add("crumbs" to _crumbs)
  }

  /**
   * A clone made by this stub has no crumbs, even if the session had some; rd-generated models
   * deep-clone the values of their reactive members.
   */
  override fun deepClone() = CrumbSession(offset, timestamp)

  /** The crumbs are bound under the session as they come, so their navigate calls reach the other side. */
  override fun init(lifetime: Lifetime) {
    super.init(lifetime)
    _crumbs.advise(lifetime) { crumbs ->
      crumbs.forEachIndexed { i, crumb ->
        if (!crumb.isBound) {
          crumb.identify(protocol!!.identity, rdid.mix(".crumb$i"))
          crumb.bind(lifetime, this, "crumb$i")
        }
      }
    }
  }

  companion object : ISerializer<CrumbSession> {
    private val crumbsSerializer = object : ISerializer<List<CrumbModel>> {
      override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = buffer.readList { CrumbModel.read(ctx, buffer) }
      override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: List<CrumbModel>) = buffer.writeList(value) { CrumbModel.write(ctx, buffer, it) }
    }

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CrumbSession {
      val id = RdId.read(buffer)
      return CrumbSession(buffer.readInt(), buffer.readInt()).also { it.identify(Identities(IdKind.Client), id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CrumbSession) {
      value.rdid.write(buffer)
      buffer.writeInt(value.offset)
      buffer.writeInt(value.timestamp)
    }
  }
}

/** The crumbs extension of a document model. */
class RdDocumentCrumbsModel private constructor(private val _crumbsSession: RdProperty<CrumbSession?>) : RdBindableBase() {
  constructor() : this(RdProperty(null, CrumbSession.nullable()))

  val crumbsSession: IProperty<CrumbSession?> get() = _crumbsSession

  init {
    bindableChildren.add("crumbsSession" to _crumbsSession)
  }

  /**
   * The clone has no crumbs session, because this stub does not copy the property's current value;
   * rd-generated models deep-clone it.
   */
  override fun deepClone() = RdDocumentCrumbsModel()
}
