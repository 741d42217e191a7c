// Stand-in for the host's protocol models of an editor: selections with versions, scrolling, and the text control model.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.ISignal
import kotlin.reflect.KClass

/** A place in the text: an offset, how far past the line end it stands (virtual space), and whether it leans right. */
data class DocOffsetAndVirtualModel(val offset: Int, val virtualDelta: Int, val leansRight: Boolean) {
  companion object {
    fun read(buffer: AbstractBuffer) = DocOffsetAndVirtualModel(buffer.readInt(), buffer.readInt(), buffer.readBoolean())
    fun write(buffer: AbstractBuffer, value: DocOffsetAndVirtualModel) {
      buffer.writeInt(value.offset)
      buffer.writeInt(value.virtualDelta)
      buffer.writeBoolean(value.leansRight)
    }
  }
}

data class SelectionRange(val selectionAnchor: DocOffsetAndVirtualModel, val activePosition: DocOffsetAndVirtualModel) {
  companion object {
    fun read(buffer: AbstractBuffer) = SelectionRange(DocOffsetAndVirtualModel.read(buffer), DocOffsetAndVirtualModel.read(buffer))
    fun write(buffer: AbstractBuffer, value: SelectionRange) {
      DocOffsetAndVirtualModel.write(buffer, value.selectionAnchor)
      DocOffsetAndVirtualModel.write(buffer, value.activePosition)
    }
  }
}

/** A version of an editor's caret state both sides can name. */
abstract class RdAbstractEditorVersion

/** A change of an editor's carets. */
abstract class RdCaretModelChange

/** How many caret changes each side has made: the front end's are the master's. */
data class SelectionVersion(val masterVersion: Int, val slaveVersion: Int) : RdAbstractEditorVersion(), Comparable<SelectionVersion> {
  /** The next version: the master's count moves when [isMaster], the slave's otherwise. */
  fun incrementMaster(isMaster: Boolean) =
    if (isMaster) SelectionVersion(masterVersion + 1, slaveVersion) else SelectionVersion(masterVersion, slaveVersion + 1)

  override fun compareTo(other: SelectionVersion): Int =
    if (masterVersion != other.masterVersion) masterVersion.compareTo(other.masterVersion) else slaveVersion.compareTo(other.slaveVersion)

  companion object : IMarshaller<SelectionVersion> {
    override val _type: KClass<SelectionVersion> = SelectionVersion::class
    override val id: RdId get() = RdId.Null.mix("SelectionVersion")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SelectionVersion(buffer.readInt(), buffer.readInt())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SelectionVersion) {
      buffer.writeInt(value.masterVersion)
      buffer.writeInt(value.slaveVersion)
    }
  }
}

data class SelectionRangeWithVersion(val selection: SelectionRange, val version: SelectionVersion) : RdCaretModelChange() {
  companion object : IMarshaller<SelectionRangeWithVersion> {
    override val _type: KClass<SelectionRangeWithVersion> = SelectionRangeWithVersion::class
    override val id: RdId get() = RdId.Null.mix("SelectionRangeWithVersion")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      SelectionRangeWithVersion(SelectionRange.read(buffer), SelectionVersion.read(ctx, buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SelectionRangeWithVersion) {
      SelectionRange.write(buffer, value.selection)
      SelectionVersion.write(ctx, buffer, value.version)
    }
  }
}

/** A request to scroll an editor so that [offset] shows. */
data class ScrollingInfo(val offset: Int) {
  companion object : IMarshaller<ScrollingInfo> {
    override val _type: KClass<ScrollingInfo> = ScrollingInfo::class
    override val id: RdId get() = RdId.Null.mix("ScrollingInfo")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = ScrollingInfo(buffer.readInt())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ScrollingInfo) = buffer.writeInt(value.offset)
  }
}

/** Something a feature hangs on a text control model. */
abstract class TextControlExtension

/** The model of one editor, bound while the editor is; the backend puts the notification panels to show above it, by id. */
abstract class TextControlModel(val creationSide: CreationSide, val extensions: Array<TextControlExtension>) : RdBindableBase() {
  private val notificationPanels = RdMap(FrameworkMarshallers.Int, NotificationPanelModel)

  init {
    bindableChildren.add("notificationPanels" to notificationPanels)
  }

  fun getNotificationPanels(): IMutableViewableMap<Int, NotificationPanelModel>? = notificationPanels

  private val _indentOptions = RdOptionalProperty(RdIndentOptions)

  /** The indents the backend's settings give the editor's file. */
  val indentOptions: IOptProperty<RdIndentOptions> get() = _indentOptions

  init {
    bindableChildren.add("indentOptions" to _indentOptions)
  }
}

/** A file's indents as the backend's settings give them; null where the settings say nothing. */
data class RdIndentOptions(val tabSize: Int?, val indentSize: Int?, val useTab: Boolean?, val continuousIndentSize: Int?, val smartTabs: Boolean?) {
  companion object : IMarshaller<RdIndentOptions> {
    override val _type: KClass<RdIndentOptions> = RdIndentOptions::class
    override val id: RdId get() = RdId.Null.mix("RdIndentOptions")
    private fun AbstractBuffer.readIntOrNull() = if (readBoolean()) readInt() else null
    private fun AbstractBuffer.readBoolOrNull() = if (readBoolean()) readBoolean() else null
    private fun AbstractBuffer.writeOrNull(value: Any?) {
      writeBoolean(value != null)
      if (value is Int) writeInt(value) else if (value is Boolean) writeBoolean(value)
    }

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RdIndentOptions(buffer.readIntOrNull(), buffer.readIntOrNull(), buffer.readBoolOrNull(), buffer.readIntOrNull(), buffer.readBoolOrNull())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdIndentOptions) {
      listOf(value.tabSize, value.indentSize, value.useTab, value.continuousIndentSize, value.smartTabs).forEach { buffer.writeOrNull(it) }
    }
  }
}

/** An editor whose carets go as one selection with a version; the scrolling requests come from the other side. */
class RiderTextControlModel(
  initialSelection: SelectionRangeWithVersion?,
  creationSide: CreationSide,
  extensions: Array<TextControlExtension>
) : TextControlModel(creationSide, extensions) {
  private val _selection = RdOptionalProperty(SelectionRangeWithVersion)
  private val _scrolling = RdSignal(ScrollingInfo)
  private val _versionBeforeTypingSession = RdOptionalProperty(SelectionVersion)

  val selection: IOptProperty<SelectionRangeWithVersion> get() = _selection
  val scrolling: ISignal<ScrollingInfo> get() = _scrolling
  /** The caret version a typing session of the front end started from. */
  val versionBeforeTypingSession: IOptProperty<SelectionVersion> get() = _versionBeforeTypingSession

  init {
    initialSelection?.let { _selection.set(it) }
    bindableChildren.add("selection" to _selection)
    bindableChildren.add("scrolling" to _scrolling)
    bindableChildren.add("versionBeforeTypingSession" to _versionBeforeTypingSession)
  }

  override fun deepClone() = RiderTextControlModel(selection.valueOrNull, creationSide, extensions)
}

/** The version of an editor's text and carets: the document's, and the caret model's. */
data class RdEditorVersion(val documentVersion: RdDocumentVersion, val caretModelVersion: Int) : RdAbstractEditorVersion()

/** The id of an editor component: its text control's. */
data class EditorComponentId(val textControlId: TextControlId) : com.jetbrains.ide.model.uiautomation.ComponentId()

/** The backend's request to open completion by itself in an editor, computed for [editorVersion]. */
data class CompletionPopupRequestData(
  val shouldBeShown: Boolean,
  val forceSoft: Boolean?,
  val projectId: RdProjectId,
  val mode: CompletionMode,
  val editorVersion: RdAbstractEditorVersion
) {
  /** On the wire the editor version goes as a patch-engine editor's: its document's version and its caret model's count. */
  companion object : IMarshaller<CompletionPopupRequestData> by FrameworkMarshallers.create(CompletionPopupRequestData::class,
    { b -> CompletionPopupRequestData(b.readBoolean(), b.readNullable { b.readBoolean() }, RdProjectId(b.readString()), CompletionMode.values()[b.readInt()],
                                      RdEditorVersion(RdDocumentVersion(b.readInt(), b.readInt()), b.readInt())) },
    { b, v -> b.writeBoolean(v.shouldBeShown); b.writeNullable(v.forceSoft) { b.writeBoolean(it) }; b.writeString(v.projectId.value); b.writeInt(v.mode.ordinal)
      (v.editorVersion as RdEditorVersion).let { b.writeInt(it.documentVersion.frontendVersion); b.writeInt(it.documentVersion.backendVersion); b.writeInt(it.caretModelVersion) } })
}
