// Stand-in for the host's protocol model of type hierarchies: the backend's sessions (one tree a session), each tree's
// views by style (their items by id, ready once built), and the front end's requests (build a view, navigate, refresh).
package com.jetbrains.rd.ide.model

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
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.reflect.KClass

/** How a view lays out the types around the one the hierarchy is for. */
enum class TypeHierarchyViewStyle {
  Hierarchy, Supertypes, Subtypes;

  companion object : IMarshaller<TypeHierarchyViewStyle> {
    override val _type: KClass<TypeHierarchyViewStyle> = TypeHierarchyViewStyle::class
    override val id: RdId get() = RdId.Null.mix("TypeHierarchyViewStyle")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): TypeHierarchyViewStyle = buffer.readEnum()
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: TypeHierarchyViewStyle) = buffer.writeEnum(value)
  }
}

/** A type in a view: its id, its parent's (null at the top), whether it is the type the hierarchy is for, its names. */
data class RdTypeHierarchyTreeItem(
  val id: Int, val parentId: Int?, val isBase: Boolean,
  val typeName: String?, val containerInfo: String?, val moduleName: String?, val icon: IconModel?
) {
  companion object : IMarshaller<RdTypeHierarchyTreeItem> {
    private val iconSerializer = AbstractPolymorphic(IconModel).nullable()
    override val _type: KClass<RdTypeHierarchyTreeItem> = RdTypeHierarchyTreeItem::class
    override val id: RdId get() = RdId.Null.mix("RdTypeHierarchyTreeItem")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdTypeHierarchyTreeItem(
      buffer.readInt(), buffer.readNullable { buffer.readInt() }, buffer.readBoolean(), buffer.readNullable { buffer.readString() },
      buffer.readNullable { buffer.readString() }, buffer.readNullable { buffer.readString() }, iconSerializer.read(ctx, buffer))

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTypeHierarchyTreeItem) {
      buffer.writeInt(value.id)
      buffer.writeNullable(value.parentId) { buffer.writeInt(it) }
      buffer.writeBoolean(value.isBase)
      buffer.writeNullable(value.typeName) { buffer.writeString(it) }
      buffer.writeNullable(value.containerInfo) { buffer.writeString(it) }
      buffer.writeNullable(value.moduleName) { buffer.writeString(it) }
      iconSerializer.write(ctx, buffer, value.icon)
    }
  }
}

data class RdTypeHierarchyTreeBuildViewArgs(val viewStyle: TypeHierarchyViewStyle) {
  companion object : IMarshaller<RdTypeHierarchyTreeBuildViewArgs> {
    override val _type: KClass<RdTypeHierarchyTreeBuildViewArgs> = RdTypeHierarchyTreeBuildViewArgs::class
    override val id: RdId get() = RdId.Null.mix("RdTypeHierarchyTreeBuildViewArgs")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdTypeHierarchyTreeBuildViewArgs(buffer.readEnum())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTypeHierarchyTreeBuildViewArgs) = buffer.writeEnum(value.viewStyle)
  }
}

data class RdTypeHierarchyTreeNavigateArgs(val itemIndex: Int, val requestFocus: Boolean) {
  companion object : IMarshaller<RdTypeHierarchyTreeNavigateArgs> {
    override val _type: KClass<RdTypeHierarchyTreeNavigateArgs> = RdTypeHierarchyTreeNavigateArgs::class
    override val id: RdId get() = RdId.Null.mix("RdTypeHierarchyTreeNavigateArgs")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdTypeHierarchyTreeNavigateArgs(buffer.readInt(), buffer.readBoolean())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTypeHierarchyTreeNavigateArgs) {
      buffer.writeInt(value.itemIndex)
      buffer.writeBoolean(value.requestFocus)
    }
  }
}

/** One view of a tree: the backend fills [items] and then sets [isReady]; [navigate] asks it to go to an item. */
class RdTypeHierarchyTreeView private constructor(
  private val _isReady: RdOptionalProperty<Boolean>,
  private val _items: RdMap<Int, RdTypeHierarchyTreeItem>,
  private val _navigate: RdSignal<RdTypeHierarchyTreeNavigateArgs>
) : RdBindableBase() {
  constructor() : this(RdOptionalProperty(FrameworkMarshallers.Bool), RdMap(FrameworkMarshallers.Int, RdTypeHierarchyTreeItem),
                       RdSignal(RdTypeHierarchyTreeNavigateArgs))

  val isReady: RdOptionalProperty<Boolean> get() = _isReady
  val items: RdMap<Int, RdTypeHierarchyTreeItem> get() = _items
  val navigate: RdSignal<RdTypeHierarchyTreeNavigateArgs> get() = _navigate

  // items first: what came for them before the view was bound is delivered before its readiness
  init {
    bindableChildren.add("items" to _items)
    bindableChildren.add("isReady" to _isReady)
    bindableChildren.add("navigate" to _navigate)
  }

  /**
   * This stub's deepClone returns a new view with no items, no readiness and none of its signal's
   * handlers, unlike the classes rd generates, whose deepClone deep-clones each bindable child.
   */
  override fun deepClone() = RdTypeHierarchyTreeView()

  companion object : ISerializer<RdTypeHierarchyTreeView> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdTypeHierarchyTreeView {
      val id = RdId.read(buffer)
      return RdTypeHierarchyTreeView().also { it.identify(Identities(IdKind.Client), id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTypeHierarchyTreeView) = value.rdid.write(buffer)
  }
}

/**
 * A session's tree of the type [title]: its views by style (the front end asks for one with [buildView]), whether the
 * backend is computing it again ([refresh] asks for that).
 */
class RdTypeHierarchyTree private constructor(
  val title: String,
  private val _views: RdMap<TypeHierarchyViewStyle, RdTypeHierarchyTreeView>,
  private val _isRefreshing: RdProperty<Boolean>,
  private val _buildView: RdSignal<RdTypeHierarchyTreeBuildViewArgs>,
  private val _refresh: RdSignal<Unit>
) : RdBindableBase() {
  constructor(title: String) : this(title, RdMap(TypeHierarchyViewStyle, RdTypeHierarchyTreeView), RdProperty(false, FrameworkMarshallers.Bool),
                                    RdSignal(RdTypeHierarchyTreeBuildViewArgs), RdSignal(FrameworkMarshallers.Void))

  val views: RdMap<TypeHierarchyViewStyle, RdTypeHierarchyTreeView> get() = _views
  val isRefreshing: RdProperty<Boolean> get() = _isRefreshing
  val buildView: RdSignal<RdTypeHierarchyTreeBuildViewArgs> get() = _buildView
  val refresh: RdSignal<Unit> get() = _refresh

  init {
    bindableChildren.add("views" to _views)
    bindableChildren.add("isRefreshing" to _isRefreshing)
    bindableChildren.add("buildView" to _buildView)
    bindableChildren.add("refresh" to _refresh)
  }

  /**
   * The clone keeps only the title; its views map starts empty and isRefreshing is back at false.
   * Rd's generated classes instead deep-clone each child, including the views.
   */
  override fun deepClone() = RdTypeHierarchyTree(title)

  companion object : ISerializer<RdTypeHierarchyTree> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdTypeHierarchyTree {
      val id = RdId.read(buffer)
      return RdTypeHierarchyTree(buffer.readString()).also { it.identify(Identities(IdKind.Client), id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTypeHierarchyTree) {
      value.rdid.write(buffer)
      buffer.writeString(value.title)
    }
  }
}

/** The backend's type hierarchy sessions by id (removed when closed) and the request to show one on a type diagram. */
class TypeHierarchyModel private constructor(
  private val _sessions: RdMap<Int, RdTypeHierarchyTree>,
  private val _showOnDiagram: RdSignal<Int>
) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}

    fun create(lifetime: Lifetime, solution: Solution): TypeHierarchyModel = TypeHierarchyModel()
  }

  override val serializersOwner: ISerializersOwner get() = TypeHierarchyModel
  override val serializationHash: Long get() = -3866254157519375641L

  val sessions: RdMap<Int, RdTypeHierarchyTree> get() = _sessions
  val showOnDiagram: RdSignal<Int> get() = _showOnDiagram

  init {
    bindableChildren.add("sessions" to _sessions)
    bindableChildren.add("showOnDiagram" to _showOnDiagram)
  }

  internal constructor() : this(RdMap(FrameworkMarshallers.Int, RdTypeHierarchyTree), RdSignal(FrameworkMarshallers.Int))

  /**
   * The clone has no sessions, unlike rd's generated models, whose deepClone copies every child.
   */
  override fun deepClone() = TypeHierarchyModel()
}

val Solution.typeHierarchyModel: TypeHierarchyModel get() = getOrCreateExtension(TypeHierarchyModel::class) { TypeHierarchyModel() }
