/*
 * Carries project-model traffic over one rd extension of Solution: a signal of polymorphic
 * RdProjectViewRequest values and a call that takes an item id and returns Unit. Each request
 * subclass has a companion marshaller whose RdId is mixed from its type name, and the
 * ProjectModelView companion registers all of them. That registration lets the signal's
 * AbstractPolymorphic marshaller find the right reader from the id written ahead of each value.
 * RdAddOrUpdateRequest nests an RdProjectModelItem, which in turn reads its descriptor
 * polymorphically from the same registry, so descriptor types must be registered too.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * The backend's project model as the views see it: the backend sends it item by item as requests; the
 * front end asks for the children of a lazily loaded item by its id.
 */
class ProjectModelView private constructor(
  private val _request: RdSignal<RdProjectViewRequest>,
  private val _expand: RdCall<Int, Unit>
) : RdExtBase() {
  /**
   * Every type that crosses the signal polymorphically must appear here: the request subclasses
   * and the descriptor and location types that the items carry, including the _Unknown variants. A
   * request or descriptor whose marshaller is not registered cannot be resolved from its id on
   * read. RdProjectModelItem itself is not listed, because it is always read and written directly
   * through its own companion and never by id.
   */
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(RdAnalyzerReferenceDescriptor)
      serializers.register(RdArtifactReferenceDescriptor)
      serializers.register(RdAssemblyReferenceDescriptor)
      serializers.register(RdCustomLocation)
      serializers.register(RdDependencyDescriptor)
      serializers.register(RdDependencyFolderDescriptor)
      serializers.register(RdImportDescriptor)
      serializers.register(RdImportFolderDescriptor)
      serializers.register(RdNameLocation)
      serializers.register(RdNullLocation)
      serializers.register(RdProjectDescriptor)
      serializers.register(RdProjectFileDescriptor)
      serializers.register(RdProjectFolderDescriptor)
      serializers.register(RdProjectReferenceDescriptor)
      serializers.register(RdRoslynAnalyzerDiagnosticDescriptor)
      serializers.register(RdSolutionDescriptor)
      serializers.register(RdSolutionFolderDescriptor)
      serializers.register(RdSourceGeneratorFileDescriptor)
      serializers.register(RdSourceGeneratorFolderDescriptor)
      serializers.register(RdSqlCmdVariableDescriptor)
      serializers.register(RdTargetFrameworkFolderDescriptor)
      serializers.register(RdUnloadProjectDescriptor)
      serializers.register(RdUnresolvedReferenceDescriptor)
      serializers.register(RdWebReferenceDescriptor)
      serializers.register(RdProjectModelItemDescriptor_Unknown)
      serializers.register(RdProjectModelItemLocation_Unknown)
      serializers.register(RdAddOrUpdateRequest)
      serializers.register(RdRemoveRequest)
      serializers.register(RdUpdateViewRequest)
      serializers.register(RdUpdateCookieRequest)
      serializers.register(RdSyncPrototypeRequest)
      serializers.register(RdSyncModelRequest)
      serializers.register(RdExpandCompletedRequest)
    }

    /**
     * Builds the extension through the internal constructor, so it gets fresh signal and call
     * members.
     */
    @JvmStatic
    fun create(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, solution: Solution): ProjectModelView = ProjectModelView()

    /**
     * Returned by the serializationHash override below, so every instance of this extension
     * reports this same constant.
     */
    const val serializationHash = -3316431128736201829L
  }
  /**
   * Points the framework at the companion, whose registrations cover every polymorphic type this
   * extension sends.
   */
  override val serializersOwner: ISerializersOwner get() = ProjectModelView
  override val serializationHash: Long get() = ProjectModelView.serializationHash

  /**
   * Read-only access to the members; the backing fields stay private so they can only be replaced
   * through the constructor.
   */
  val request: RdSignal<RdProjectViewRequest> get() = _request
  val expand: RdCall<Int, Unit> get() = _expand

  /**
   * The names given here label the members when the extension binds, so renaming either one
   * changes how it is identified.
   */
  init {
    bindableChildren.add("request" to _request)
    bindableChildren.add("expand" to _expand)
  }

  /**
   * The signal writes each request with its type id via AbstractPolymorphic, and reads unknown ids
   * through RdProjectViewRequest.readUnknownInstance. The call sends an item id as Int and returns
   * nothing (Void marshaller).
   */
  internal constructor() : this(
    RdSignal<RdProjectViewRequest>(AbstractPolymorphic(RdProjectViewRequest)),
    RdCall<Int, Unit>(FrameworkMarshallers.Int, FrameworkMarshallers.Void)
  )

  /**
   * Prints the signal and the call on indented lines of their own between the opening and closing
   * parentheses.
   */
  override fun print(printer: PrettyPrinter) {
    printer.println("ProjectModelView (")
    printer.indent {
      print("request = "); _request.print(printer); println()
      print("expand = "); _expand.print(printer); println()
    }
    printer.print(")")
  }

  /**
   * Clones each member with deepClonePolymorphic and hands the copies to the private constructor,
   * so the clone shares no member with the original.
   */
  override fun deepClone(): ProjectModelView = ProjectModelView(
    _request.deepClonePolymorphic(),
    _expand.deepClonePolymorphic()
  )
}

/**
 * getOrCreateExtension keys on the class, so repeated reads on the same Solution return the same
 * ProjectModelView instead of building a new one.
 */
val Solution.projectModelView get() = getOrCreateExtension(ProjectModelView::class) { ProjectModelView() }

/** A change of the project model the backend sends to the views. */
abstract class RdProjectViewRequest : IPrintable {
  /**
   * When a request's id matches no registered marshaller, reading fails with IllegalStateException
   * naming that id. Such a request is never silently skipped.
   */
  companion object : IAbstractDeclaration<RdProjectViewRequest> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdProjectViewRequest =
      throw IllegalStateException("Unknown project view request $unknownId")
  }
  /**
   * Renders the request on a single line through its own print override, so every subclass gets a
   * readable toString.
   */
  override fun toString(): String = PrettyPrinter().singleLine().also { print(it) }.toString()
}

/** One item of the project model: its id, its parent's id (none for the root) and what it is. */
data class RdProjectModelItem(
  val id: Int,
  val parentId: Int?,
  val descriptor: RdProjectModelItemDescriptor
) : IPrintable {
  /**
   * The wire layout is the id, then the parent id as a nullable int, then the descriptor with its
   * type id. read must consume the fields in exactly the order write emits them.
   */
  companion object : IMarshaller<RdProjectModelItem> {
    override val _type: KClass<RdProjectModelItem> = RdProjectModelItem::class
    /**
     * The id depends only on this string, so renaming the string changes the id that both ends
     * look up.
     */
    override val id: RdId get() = RdId.Null.mix("RdProjectModelItem")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdProjectModelItem {
      val id = buffer.readInt()
      // readNullable reads the presence flag written by writeNullable and only then the int, so a
      // root item (null parent) takes up just the flag.
      val parentId = buffer.readNullable { buffer.readInt() }
      // The descriptor's concrete type comes from the id written ahead of it, which means it needs
      // one of the registrations in ProjectModelView's companion.
      val descriptor = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemDescriptor)
      return RdProjectModelItem(id, parentId, descriptor)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProjectModelItem) {
      buffer.writeInt(value.id)
      buffer.writeNullable(value.parentId) { buffer.writeInt(it) }
      ctx.serializers.writePolymorphic(ctx, buffer, value.descriptor)
    }
  }

  override fun print(printer: PrettyPrinter) {
    printer.println("RdProjectModelItem (")
    printer.indent {
      print("id = "); print(id.toString()); println()
      print("parentId = "); print(parentId.toString()); println()
      print("descriptor = "); print(descriptor.toString()); println()
    }
    printer.print(")")
  }
  override fun toString(): String = PrettyPrinter().singleLine().also { print(it) }.toString()
}

/** Adds the item, or updates the item of the same id. */
data class RdAddOrUpdateRequest(
  val item: RdProjectModelItem
) : RdProjectViewRequest() {
  /**
   * The request adds no bytes of its own: its wire form is exactly the nested item's. This works
   * because the signal has already written the request's type id ahead of it.
   */
  companion object : IMarshaller<RdAddOrUpdateRequest> {
    override val _type: KClass<RdAddOrUpdateRequest> = RdAddOrUpdateRequest::class
    override val id: RdId get() = RdId.Null.mix("RdAddOrUpdateRequest")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdAddOrUpdateRequest {
      val item = RdProjectModelItem.read(ctx, buffer)
      return RdAddOrUpdateRequest(item)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdAddOrUpdateRequest) {
      RdProjectModelItem.write(ctx, buffer, value.item)
    }
  }

  override fun print(printer: PrettyPrinter) {
    printer.println("RdAddOrUpdateRequest (")
    printer.indent {
      print("item = "); print(item.toString()); println()
    }
    printer.print(")")
  }
  override fun toString(): String = PrettyPrinter().singleLine().also { print(it) }.toString()
}

/** Removes the item and everything under it. */
data class RdRemoveRequest(
  val itemId: Int
) : RdProjectViewRequest() {
  /**
   * The wire form is a single int holding the item id.
   */
  companion object : IMarshaller<RdRemoveRequest> {
    override val _type: KClass<RdRemoveRequest> = RdRemoveRequest::class
    override val id: RdId get() = RdId.Null.mix("RdRemoveRequest")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdRemoveRequest {
      val itemId = buffer.readInt()
      return RdRemoveRequest(itemId)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdRemoveRequest) {
      buffer.writeInt(value.itemId)
    }
  }

  override fun print(printer: PrettyPrinter) {
    printer.println("RdRemoveRequest (")
    printer.indent {
      print("itemId = "); print(itemId.toString()); println()
    }
    printer.print(")")
  }
  override fun toString(): String = PrettyPrinter().singleLine().also { print(it) }.toString()
}

/** Asks the views to refresh the item (all items when none is given). */
data class RdUpdateViewRequest(
  val itemId: Int?
) : RdProjectViewRequest() {
  companion object : IMarshaller<RdUpdateViewRequest> {
    override val _type: KClass<RdUpdateViewRequest> = RdUpdateViewRequest::class
    override val id: RdId get() = RdId.Null.mix("RdUpdateViewRequest")

    /**
     * A null id is sent as just the absent flag, and read back as null.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdUpdateViewRequest {
      val itemId = buffer.readNullable { buffer.readInt() }
      return RdUpdateViewRequest(itemId)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdUpdateViewRequest) {
      buffer.writeNullable(value.itemId) { buffer.writeInt(it) }
    }
  }

  override fun print(printer: PrettyPrinter) {
    printer.println("RdUpdateViewRequest (")
    printer.indent {
      print("itemId = "); print(itemId.toString()); println()
    }
    printer.print(")")
  }
  override fun toString(): String = PrettyPrinter().singleLine().also { print(it) }.toString()
}

/** While the cookie is held, a bulk change is under way and updates wait for it. */
data class RdUpdateCookieRequest(
  val cookie: Boolean
) : RdProjectViewRequest() {
  /**
   * The wire form is a single boolean.
   */
  companion object : IMarshaller<RdUpdateCookieRequest> {
    override val _type: KClass<RdUpdateCookieRequest> = RdUpdateCookieRequest::class
    override val id: RdId get() = RdId.Null.mix("RdUpdateCookieRequest")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdUpdateCookieRequest {
      val cookie = buffer.readBoolean()
      return RdUpdateCookieRequest(cookie)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdUpdateCookieRequest) {
      buffer.writeBoolean(value.cookie)
    }
  }

  override fun print(printer: PrettyPrinter) {
    printer.println("RdUpdateCookieRequest (")
    printer.indent {
      print("cookie = "); print(cookie.toString()); println()
    }
    printer.print(")")
  }
  override fun toString(): String = PrettyPrinter().singleLine().also { print(it) }.toString()
}

/** The model built so far may be shown as a prototype. */
class RdSyncPrototypeRequest(

) : RdProjectViewRequest() {
  /**
   * The request has no fields, so read consumes no bytes and write emits none. The signal's type
   * id alone carries the message.
   */
  companion object : IMarshaller<RdSyncPrototypeRequest> {
    override val _type: KClass<RdSyncPrototypeRequest> = RdSyncPrototypeRequest::class
    override val id: RdId get() = RdId.Null.mix("RdSyncPrototypeRequest")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdSyncPrototypeRequest {

      return RdSyncPrototypeRequest()
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdSyncPrototypeRequest) {

    }
  }

  /**
   * A data class needs at least one property, so equality is written out by hand: any two
   * instances of this class are equal, and the hash comes from the class name.
   */
  override fun equals(other: Any?): Boolean = other != null && other::class == this::class
  override fun hashCode(): Int = javaClass.name.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdSyncPrototypeRequest (")
    printer.indent {

    }
    printer.print(")")
  }
  override fun toString(): String = PrettyPrinter().singleLine().also { print(it) }.toString()
}

/** The whole model has been sent. */
class RdSyncModelRequest(

) : RdProjectViewRequest() {
  /**
   * Like RdSyncPrototypeRequest, this request is fieldless: it is zero bytes on the wire and is
   * identified only by its type id.
   */
  companion object : IMarshaller<RdSyncModelRequest> {
    override val _type: KClass<RdSyncModelRequest> = RdSyncModelRequest::class
    override val id: RdId get() = RdId.Null.mix("RdSyncModelRequest")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdSyncModelRequest {

      return RdSyncModelRequest()
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdSyncModelRequest) {

    }
  }

  override fun equals(other: Any?): Boolean = other != null && other::class == this::class
  override fun hashCode(): Int = javaClass.name.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdSyncModelRequest (")
    printer.indent {

    }
    printer.print(")")
  }
  override fun toString(): String = PrettyPrinter().singleLine().also { print(it) }.toString()
}

/** The children of a lazily loaded item have all been sent. */
data class RdExpandCompletedRequest(
  val itemId: Int
) : RdProjectViewRequest() {
  /**
   * The wire form is a single int, the id of the item whose children were requested through
   * expand.
   */
  companion object : IMarshaller<RdExpandCompletedRequest> {
    override val _type: KClass<RdExpandCompletedRequest> = RdExpandCompletedRequest::class
    override val id: RdId get() = RdId.Null.mix("RdExpandCompletedRequest")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdExpandCompletedRequest {
      val itemId = buffer.readInt()
      return RdExpandCompletedRequest(itemId)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdExpandCompletedRequest) {
      buffer.writeInt(value.itemId)
    }
  }

  override fun print(printer: PrettyPrinter) {
    printer.println("RdExpandCompletedRequest (")
    printer.indent {
      print("itemId = "); print(itemId.toString()); println()
    }
    printer.print(")")
  }
  override fun toString(): String = PrettyPrinter().singleLine().also { print(it) }.toString()
}
