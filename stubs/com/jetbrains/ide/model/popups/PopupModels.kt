// Stand-in for the host's protocol models of backend-driven popup menus: the popups the backend shows, their items,
// where they go, the selection and execution of an item, submenus and the search the backend does itself.
package com.jetbrains.ide.model.popups

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdEditorScreenPositionPopupWindowContext
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import kotlin.reflect.KClass

private val iconSerializer = AbstractPolymorphic(IconModel).nullable()
private val timestampsSerializer = AbstractPolymorphic(ActionTimestampModel)

private fun AbstractBuffer.readNullableString(): String? = readNullable { readString() }
private fun AbstractBuffer.writeNullableString(value: String?) = writeNullable(value) { writeString(it) }

/** The popups the backend has open, by the id it gives them; the front end shows each one and takes it out when it closes. */
class PopupInteractionModel private constructor(private val _popups: RdMap<Int, RdPopupMenuModel>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(RdPopupMenuModel)
      serializers.register(com.jetbrains.ide.model.uiautomation.BeRichText)
      serializers.register(RdEmptyPopupMenuModel)
      serializers.register(CanceledPopupMenuMarker)
      serializers.register(RdDefaultPopupWindowContext)
      serializers.register(RdEditorOffsetPopupWindowContext)
      serializers.register(RdScreenPositionPopupWindowContext)
      serializers.register(RdMousePositionContext)
      serializers.register(RdMainWindowCenteredPopupWindowContext)
      serializers.register(RdGutterMarkPopupWindowContext)
      serializers.register(RdFrontendComponentWindowContext)
      serializers.register(RdEditorScreenPositionPopupWindowContext)
    }

    fun create(lifetime: Lifetime, protocol: IProtocol): PopupInteractionModel = PopupInteractionModel()

    const val serializationHash = 5930561750386151744L
  }

  override val serializersOwner: ISerializersOwner get() = PopupInteractionModel
  override val serializationHash: Long get() = PopupInteractionModel.serializationHash

  val popups: IMutableViewableMap<Int, RdPopupMenuModel> get() = _popups

  init {
    bindableChildren.add("popups" to _popups)
  }

  private constructor() : this(RdMap(FrameworkMarshallers.Int, RdPopupMenuModel))

  /**
   * The map itself is cloned, but each popup in it goes through RdPopupMenuModel.deepClone. So the
   * cloned popups come without their items, selection or filter text.
   */
  override fun deepClone() = PopupInteractionModel(_popups.deepClone())
}

val IProtocol.popupInteractionModel: PopupInteractionModel
  get() = getOrCreateExtension(PopupInteractionModel::class) { PopupInteractionModel.create(lifetime, this) }

/** What the backend answers when asked for a popup menu: a menu, an empty one, or the mark that it was cancelled. */
abstract class IRdPopupMenuModel(val timestamps: List<ActionTimestampModel>) : RdBindableBase() {
  companion object : IAbstractDeclaration<IRdPopupMenuModel> {
    /**
     * Throws on a subtype id that no registered marshaller knows. rd-generated abstract
     * declarations instead read such data into a placeholder instance of an unknown subtype and go
     * on.
     */
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): IRdPopupMenuModel =
      throw IllegalStateException("Unknown popup menu model type $unknownId")
  }
}

/** The backend cancelled the request that would have brought a menu. */
class CanceledPopupMenuMarker(timestamps: List<ActionTimestampModel> = emptyList()) : IRdPopupMenuModel(timestamps) {
  override fun deepClone() = CanceledPopupMenuMarker(timestamps)

  companion object : IMarshaller<CanceledPopupMenuMarker> {
    override val _type: KClass<CanceledPopupMenuMarker> = CanceledPopupMenuMarker::class
    override val id: RdId get() = RdId.Null.mix("CanceledPopupMenuMarker")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CanceledPopupMenuMarker {
      val id = RdId.read(buffer)
      return CanceledPopupMenuMarker(buffer.readList { timestampsSerializer.read(ctx, buffer) }).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CanceledPopupMenuMarker) {
      value.rdid.write(buffer)
      buffer.writeList(value.timestamps) { timestampsSerializer.write(ctx, buffer, it) }
    }
  }
}

/** The backend had no items to show. */
class RdEmptyPopupMenuModel(timestamps: List<ActionTimestampModel>) : IRdPopupMenuModel(timestamps) {
  override fun deepClone() = RdEmptyPopupMenuModel(timestamps)

  companion object : IMarshaller<RdEmptyPopupMenuModel> {
    override val _type: KClass<RdEmptyPopupMenuModel> = RdEmptyPopupMenuModel::class
    override val id: RdId get() = RdId.Null.mix("RdEmptyPopupMenuModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdEmptyPopupMenuModel {
      val id = RdId.read(buffer)
      return RdEmptyPopupMenuModel(buffer.readList { timestampsSerializer.read(ctx, buffer) }).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdEmptyPopupMenuModel) {
      value.rdid.write(buffer)
      buffer.writeList(value.timestamps) { timestampsSerializer.write(ctx, buffer, it) }
    }
  }
}

/**
 * One item of a menu. [itemId] is the item's index in its menu's items (separators counted): the front end names an
 * item by it when it selects, executes or expands it. [text] and [optionalText] are plain texts.
 */
data class RdPopupMenuModelItem(
  val itemId: Int,
  val text: String,
  val icon: IconModel? = null,
  val optionalText: String? = null,
  val optionalIcon: IconModel? = null,
  val isSeparator: Boolean = false,
  val canExpand: Boolean = false,
  val isEnabled: Boolean = true,
  val typeKey: Char? = null,
  val tooltip: String? = null,
  val actionId: String? = null,
  val kind: RdPopupMenuItemKind = RdPopupMenuItemKind.ContextAction
) {
  companion object : IMarshaller<RdPopupMenuModelItem> {
    override val _type: KClass<RdPopupMenuModelItem> = RdPopupMenuModelItem::class
    override val id: RdId get() = RdId.Null.mix("RdPopupMenuModelItem")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdPopupMenuModelItem(
      buffer.readInt(), buffer.readString(), iconSerializer.read(ctx, buffer), buffer.readNullableString(), iconSerializer.read(ctx, buffer),
      buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readNullable { buffer.readChar() }, buffer.readNullableString(),
      buffer.readNullableString(), RdPopupMenuItemKind.values()[buffer.readInt()])

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdPopupMenuModelItem) {
      buffer.writeInt(value.itemId)
      buffer.writeString(value.text)
      iconSerializer.write(ctx, buffer, value.icon)
      buffer.writeNullableString(value.optionalText)
      iconSerializer.write(ctx, buffer, value.optionalIcon)
      buffer.writeBoolean(value.isSeparator)
      buffer.writeBoolean(value.canExpand)
      buffer.writeBoolean(value.isEnabled)
      buffer.writeNullable(value.typeKey) { buffer.writeChar(it) }
      buffer.writeNullableString(value.tooltip)
      buffer.writeNullableString(value.actionId)
      buffer.writeInt(value.kind.ordinal)
    }
  }
}

/** The items of a menu; [version] grows with each new list, so a selection can name the list it was made in. */
data class RdPopupMenuModelItems(val version: Int, val value: List<RdPopupMenuModelItem>) {
  companion object : IMarshaller<RdPopupMenuModelItems> {
    override val _type: KClass<RdPopupMenuModelItems> = RdPopupMenuModelItems::class
    override val id: RdId get() = RdId.Null.mix("RdPopupMenuModelItems")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RdPopupMenuModelItems(buffer.readInt(), buffer.readList { RdPopupMenuModelItem.read(ctx, buffer) })

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdPopupMenuModelItems) {
      buffer.writeInt(value.version)
      buffer.writeList(value.value) { RdPopupMenuModelItem.write(ctx, buffer, it) }
    }
  }
}

/** The selected item (null: none) in the item list of [version]. */
data class RdPopupSelection(val itemId: Int?, val version: Int) {
  companion object : IMarshaller<RdPopupSelection> {
    override val _type: KClass<RdPopupSelection> = RdPopupSelection::class
    override val id: RdId get() = RdId.Null.mix("RdPopupSelection")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdPopupSelection(buffer.readNullable { buffer.readInt() }, buffer.readInt())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdPopupSelection) {
      buffer.writeNullable(value.itemId) { buffer.writeInt(it) }
      buffer.writeInt(value.version)
    }
  }
}

/** A button of a popup's title bar: pressing it fires [click] to the backend. */
class RdPopupButton private constructor(val text: String, val icon: IconModel?, private val _click: RdSignal<Unit>) : RdBindableBase() {
  constructor(text: String, icon: IconModel?) : this(text, icon, RdSignal(FrameworkMarshallers.Void))

  val click: ISignal<Unit> get() = _click

  init {
    bindableChildren.add("click" to _click)
  }

  override fun deepClone() = RdPopupButton(text, icon)

  companion object : ISerializer<RdPopupButton> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdPopupButton {
      val id = RdId.read(buffer)
      return RdPopupButton(buffer.readString(), iconSerializer.read(ctx, buffer)).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdPopupButton) {
      value.rdid.write(buffer)
      buffer.writeString(value.text)
      iconSerializer.write(ctx, buffer, value.icon)
    }
  }
}

/** The buttons of a popup's title bar. */
class ButtonCollection(val buttons: List<RdPopupButton>) : RdBindableBase() {
  init {
    buttons.forEachIndexed { i, button -> bindableChildren.add("button$i" to button) }
  }

  override fun deepClone() = ButtonCollection(buttons.map { it.deepClone() })

  companion object : ISerializer<ButtonCollection> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ButtonCollection {
      val id = RdId.read(buffer)
      return ButtonCollection(buffer.readList { RdPopupButton.read(ctx, buffer) }).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ButtonCollection) {
      value.rdid.write(buffer)
      buffer.writeList(value.buttons) { RdPopupButton.write(ctx, buffer, it) }
    }
  }
}

/** A popup's title bar: its caption (a control the backend describes) and its buttons. */
class RdPopupToolbar private constructor(
  private val _caption: RdProperty<BeControl?>,
  private val _buttons: RdOptionalProperty<ButtonCollection>
) : RdBindableBase() {
  constructor() : this(RdProperty(null, AbstractPolymorphic(BeControl).nullable()), RdOptionalProperty(ButtonCollection))

  val caption: IProperty<BeControl?> get() = _caption
  val buttons: IOptProperty<ButtonCollection> get() = _buttons

  init {
    bindableChildren.add("caption" to _caption)
    bindableChildren.add("buttons" to _buttons)
  }

  /**
   * The clone gets an empty title bar, with no caption and no buttons, whatever this toolbar
   * holds. An rd-generated deepClone copies each property's value.
   */
  override fun deepClone() = RdPopupToolbar()
}

/** The search the backend does for a menu: the front end sends what the user typed, the backend says whether anything matches. */
class RdFilterModel private constructor(private val _searchString: RdProperty<String>, private val _isValid: RdOptionalProperty<Boolean>) :
  RdBindableBase() {
  constructor() : this(RdProperty("", FrameworkMarshallers.String), RdOptionalProperty(FrameworkMarshallers.Bool))

  val searchString: IProperty<String> get() = _searchString
  val isValid: IOptProperty<Boolean> get() = _isValid

  init {
    bindableChildren.add("searchString" to _searchString)
    bindableChildren.add("isValid" to _isValid)
  }

  /**
   * Clones with an empty search string and no validity, dropping what the user typed. An
   * rd-generated clone carries both values over.
   */
  override fun deepClone() = RdFilterModel()
}

/** The front end asks for the submenu of item [itemId]; the backend answers by setting [submenu]. */
class RdExpandSubmenuRequest private constructor(val itemId: Int, private val _submenu: RdProperty<RdPopupMenuModelBase?>) : RdBindableBase() {
  constructor(itemId: Int) : this(itemId, RdProperty(null, AbstractPolymorphic(RdPopupMenuModelBase).nullable()))

  val submenu: IProperty<RdPopupMenuModelBase?> get() = _submenu

  init {
    bindableChildren.add("submenu" to _submenu)
  }

  /**
   * Keeps only the item id, so a submenu already set on this request is not in the clone. An
   * rd-generated deepClone would copy it.
   */
  override fun deepClone() = RdExpandSubmenuRequest(itemId)

  companion object : ISerializer<RdExpandSubmenuRequest> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdExpandSubmenuRequest {
      val id = RdId.read(buffer)
      return RdExpandSubmenuRequest(buffer.readInt()).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdExpandSubmenuRequest) {
      value.rdid.write(buffer)
      buffer.writeInt(value.itemId)
    }
  }
}

/** An intention's preview as the backend gives it: the text after the change, and the name of its file type. */
data class RdIntentionPreviewInfo(val textAfter: String) {
  companion object : IMarshaller<RdIntentionPreviewInfo> {
    override val _type: KClass<RdIntentionPreviewInfo> = RdIntentionPreviewInfo::class
    override val id: RdId get() = RdId.Null.mix("RdIntentionPreviewInfo")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdIntentionPreviewInfo(buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdIntentionPreviewInfo) = buffer.writeString(value.textAfter)
  }
}

data class RdIntentionPreviewInfoWithFileTypeString(val info: RdIntentionPreviewInfo, val fileType: String?) {
  companion object : IMarshaller<RdIntentionPreviewInfoWithFileTypeString> {
    override val _type: KClass<RdIntentionPreviewInfoWithFileTypeString> = RdIntentionPreviewInfoWithFileTypeString::class
    override val id: RdId get() = RdId.Null.mix("RdIntentionPreviewInfoWithFileTypeString")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RdIntentionPreviewInfoWithFileTypeString(RdIntentionPreviewInfo.read(ctx, buffer), buffer.readNullableString())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdIntentionPreviewInfoWithFileTypeString) {
      RdIntentionPreviewInfo.write(ctx, buffer, value.info)
      buffer.writeNullableString(value.fileType)
    }
  }
}

/**
 * A menu: its items (set by the backend, [isPrepared] once they are all there), the selection the front end reports,
 * the execution of an item by its id, the preview of an item, the submenu the front end asks for, and its title bar.
 */
abstract class RdPopupMenuModelBase(
  timestamps: List<ActionTimestampModel>,
  val modal: Boolean,
  private val _items: RdOptionalProperty<RdPopupMenuModelItems>,
  private val _isPrepared: RdProperty<Boolean>,
  private val _selectedItem: RdOptionalProperty<RdPopupSelection>,
  private val _executeItem: RdCall<Int, Unit>,
  private val _previewItemFetchingFileType: RdCall<Int, RdIntentionPreviewInfoWithFileTypeString?>,
  private val _submenuRequest: RdProperty<RdExpandSubmenuRequest?>,
  val toolbar: RdPopupToolbar
) : IRdPopupMenuModel(timestamps) {
  constructor(timestamps: List<ActionTimestampModel>, modal: Boolean) : this(
    timestamps, modal,
    RdOptionalProperty(RdPopupMenuModelItems),
    RdProperty(false, FrameworkMarshallers.Bool),
    RdOptionalProperty(RdPopupSelection),
    RdCall(FrameworkMarshallers.Int, FrameworkMarshallers.Void),
    RdCall(FrameworkMarshallers.Int, RdIntentionPreviewInfoWithFileTypeString.nullable()),
    RdProperty(null, RdExpandSubmenuRequest.nullable()),
    RdPopupToolbar()
  )

  val items: IOptProperty<RdPopupMenuModelItems> get() = _items
  val isPrepared: IProperty<Boolean> get() = _isPrepared
  val selectedItem: IOptProperty<RdPopupSelection> get() = _selectedItem
  val executeItem: RdCall<Int, Unit> get() = _executeItem
  val previewItemFetchingFileType: RdCall<Int, RdIntentionPreviewInfoWithFileTypeString?> get() = _previewItemFetchingFileType

  /** The submenu the front end asks for, set while that submenu is open. */
  val submenuRequest: IProperty<RdExpandSubmenuRequest?> get() = _submenuRequest

  init {
    bindableChildren.add("items" to _items)
    bindableChildren.add("isPrepared" to _isPrepared)
    bindableChildren.add("selectedItem" to _selectedItem)
    bindableChildren.add("executeItem" to _executeItem)
    bindableChildren.add("previewItemFetchingFileType" to _previewItemFetchingFileType)
    bindableChildren.add("submenuRequest" to _submenuRequest)
    bindableChildren.add("toolbar" to toolbar)
  }

  companion object : IAbstractDeclaration<RdPopupMenuModelBase> {
    /**
     * Throws here too on an unregistered menu type, where rd-generated code reads an unknown
     * subtype into a placeholder.
     */
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdPopupMenuModelBase =
      throw IllegalStateException("Unknown popup menu model type $unknownId")
  }
}

/**
 * A menu the backend shows: where ([context]), with a [footer] text, and, when [useProtocolSearch], the search done
 * by the backend through [filter] instead of by the front end.
 */
class RdPopupMenuModel(
  val context: RdPopupWindowContextBase,
  timestamps: List<ActionTimestampModel> = emptyList(),
  modal: Boolean = false,
  val footer: String? = null,
  val useProtocolSearch: Boolean = false
) : RdPopupMenuModelBase(timestamps, modal) {
  val filter = RdFilterModel()

  init {
    bindableChildren.add("filter" to filter)
  }

  /**
   * Copies only the constructor values. Items, readiness, selection, submenu request, title bar
   * and filter all come out fresh, so a clone of a prepared menu has no items and isPrepared is
   * false. An rd-generated deepClone copies each child's value.
   */
  override fun deepClone() = RdPopupMenuModel(context, timestamps, modal, footer, useProtocolSearch)

  companion object : IMarshaller<RdPopupMenuModel> {
    private val contextSerializer = AbstractPolymorphic(RdPopupWindowContextBase)
    override val _type: KClass<RdPopupMenuModel> = RdPopupMenuModel::class
    override val id: RdId get() = RdId.Null.mix("RdPopupMenuModel")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdPopupMenuModel {
      val id = RdId.read(buffer)
      return RdPopupMenuModel(contextSerializer.read(ctx, buffer), buffer.readList { timestampsSerializer.read(ctx, buffer) },
                              buffer.readBoolean(), buffer.readNullableString(), buffer.readBoolean()).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdPopupMenuModel) {
      value.rdid.write(buffer)
      contextSerializer.write(ctx, buffer, value.context)
      buffer.writeList(value.timestamps) { timestampsSerializer.write(ctx, buffer, it) }
      buffer.writeBoolean(value.modal)
      buffer.writeNullableString(value.footer)
      buffer.writeBoolean(value.useProtocolSearch)
    }
  }
}

/** Where a popup goes. */
abstract class RdPopupWindowContextBase {
  companion object : IAbstractDeclaration<RdPopupWindowContextBase> {
    /**
     * Throws on an unregistered context type as well, where rd-generated code reads an unknown
     * subtype into a placeholder instead.
     */
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdPopupWindowContextBase =
      throw IllegalStateException("Unknown popup window context type $unknownId")
  }
}

/** At the caret of the focused editor. */
class RdDefaultPopupWindowContext : RdPopupWindowContextBase() {
  companion object : IMarshaller<RdDefaultPopupWindowContext> {
    override val _type: KClass<RdDefaultPopupWindowContext> = RdDefaultPopupWindowContext::class
    override val id: RdId get() = RdId.Null.mix("RdDefaultPopupWindowContext")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdDefaultPopupWindowContext()
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdDefaultPopupWindowContext) {}
  }
}

/** At an offset of the focused editor's document. */
data class RdEditorOffsetPopupWindowContext(val editorOffset: Int) : RdPopupWindowContextBase() {
  companion object : IMarshaller<RdEditorOffsetPopupWindowContext> {
    override val _type: KClass<RdEditorOffsetPopupWindowContext> = RdEditorOffsetPopupWindowContext::class
    override val id: RdId get() = RdId.Null.mix("RdEditorOffsetPopupWindowContext")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdEditorOffsetPopupWindowContext(buffer.readInt())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdEditorOffsetPopupWindowContext) = buffer.writeInt(value.editorOffset)
  }
}

/** At a point of the screen. */
data class RdScreenPositionPopupWindowContext(val x: Int, val y: Int) : RdPopupWindowContextBase() {
  companion object : IMarshaller<RdScreenPositionPopupWindowContext> {
    override val _type: KClass<RdScreenPositionPopupWindowContext> = RdScreenPositionPopupWindowContext::class
    override val id: RdId get() = RdId.Null.mix("RdScreenPositionPopupWindowContext")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdScreenPositionPopupWindowContext(buffer.readInt(), buffer.readInt())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdScreenPositionPopupWindowContext) {
      buffer.writeInt(value.x)
      buffer.writeInt(value.y)
    }
  }
}

/** At the mouse pointer. */
class RdMousePositionContext : RdPopupWindowContextBase() {
  companion object : IMarshaller<RdMousePositionContext> {
    override val _type: KClass<RdMousePositionContext> = RdMousePositionContext::class
    override val id: RdId get() = RdId.Null.mix("RdMousePositionContext")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdMousePositionContext()
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdMousePositionContext) {}
  }
}

/** In the middle of the main window. */
class RdMainWindowCenteredPopupWindowContext : RdPopupWindowContextBase() {
  companion object : IMarshaller<RdMainWindowCenteredPopupWindowContext> {
    override val _type: KClass<RdMainWindowCenteredPopupWindowContext> = RdMainWindowCenteredPopupWindowContext::class
    override val id: RdId get() = RdId.Null.mix("RdMainWindowCenteredPopupWindowContext")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdMainWindowCenteredPopupWindowContext()
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdMainWindowCenteredPopupWindowContext) {}
  }
}

/** At the gutter mark on the line of a document offset. */
data class RdGutterMarkPopupWindowContext(val docOffset: Int) : RdPopupWindowContextBase() {
  companion object : IMarshaller<RdGutterMarkPopupWindowContext> {
    override val _type: KClass<RdGutterMarkPopupWindowContext> = RdGutterMarkPopupWindowContext::class
    override val id: RdId get() = RdId.Null.mix("RdGutterMarkPopupWindowContext")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdGutterMarkPopupWindowContext(buffer.readInt())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdGutterMarkPopupWindowContext) = buffer.writeInt(value.docOffset)
  }
}

/** Under a front-end component registered under [id]. */
data class RdFrontendComponentWindowContext(val id: String) : RdPopupWindowContextBase() {
  companion object : IMarshaller<RdFrontendComponentWindowContext> {
    override val _type: KClass<RdFrontendComponentWindowContext> = RdFrontendComponentWindowContext::class
    override val id: RdId get() = RdId.Null.mix("RdFrontendComponentWindowContext")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdFrontendComponentWindowContext(buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdFrontendComponentWindowContext) = buffer.writeString(value.id)
  }
}

/** What an item of a bulb menu does: fixes an error, fixes a warning, or changes the code on request. */
enum class RdPopupMenuItemKind {
  ErrorFix,
  QuickFix,
  ContextAction,
  Other
}
