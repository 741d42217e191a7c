// Stand-in for the host's protocol model of a solution's code style settings: the backend's code style pages, the Configure Formatting dialog the backend asks the front end to show for a selection, with its option sections, save layers and answers.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.resharper.model.RdTextRange
import com.jetbrains.rider.model.SettingsLayer
import com.jetbrains.rider.model.SettingsLayerCollection

/** The backend sets [configureFormattingDialog] to have the dialog shown, and clears it to close it. */
class CodeStyleSettingsModel private constructor(
  private val _configureFormattingDialog: RdProperty<ConfigureFormattingRdModel?>,
  private val _pages: RdMap<String, String>
) : RdExtBase() {
  constructor() : this(RdProperty<ConfigureFormattingRdModel?>(null, ConfigureFormattingRdModel.nullable()), RdMap(FrameworkMarshallers.String, FrameworkMarshallers.String))

  val configureFormattingDialog: IProperty<ConfigureFormattingRdModel?> get() = _configureFormattingDialog
  /** The backend's code style pages, id to title, in the order it has them. */
  val pages: IMutableViewableMap<String, String> get() = _pages

  init {
    bindableChildren.add("configureFormattingDialog" to _configureFormattingDialog)
    bindableChildren.add("pages" to _pages)
  }

  override val serializersOwner: ISerializersOwner get() = CodeStyleSettingsModel
  override val serializationHash: Long get() = CodeStyleSettingsModel.serializationHash

  /**
   * The clone is a new, empty model: it carries neither the dialog nor the pages. In rd's
   * generated models, deepClone copies each member together with its value.
   */
  override fun deepClone() = CodeStyleSettingsModel()

  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      registerCodeStyleOptions(serializers)
    }

    fun create(lifetime: Lifetime, solution: Solution): CodeStyleSettingsModel = CodeStyleSettingsModel()

    const val serializationHash = 2203487133964470151L
  }
}

val Solution.codeStyleSettingsModel: CodeStyleSettingsModel
  get() = getOrCreateExtension(CodeStyleSettingsModel::class) { CodeStyleSettingsModel() }

/** A titled part of the dialog's option tree. */
class CodeStyleSection(val title: String, val options: List<CodeStyleOptionBase>) : RdBindableBase() {
  init {
    options.forEachIndexed { i, option -> bindableChildren.add("option$i" to option) }
  }

  override fun deepClone() = CodeStyleSection(title, options.map { it.deepClone() as CodeStyleOptionBase })

  companion object : ISerializer<CodeStyleSection> {
    private val optionsSerializer = AbstractPolymorphic(CodeStyleOptionBase).list()

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CodeStyleSection {
      val id = RdId.read(buffer)
      return CodeStyleSection(buffer.readString(), optionsSerializer.read(ctx, buffer)).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CodeStyleSection) {
      value.rdid.write(buffer)
      buffer.writeString(value.title)
      optionsSerializer.write(ctx, buffer, value.options)
    }
  }
}

/**
 * The Configure Formatting dialog: the options of the formatting at [selectedRange] of [textControl], by sections, of which
 * the ids in [filteredEntries] are shown; the layers it can save to, and what the user answers.
 */
class ConfigureFormattingRdModel private constructor(
  val title: String,
  val textControl: TextControlId?,
  val selectedRange: RdTextRange?,
  val settings: List<CodeStyleSection>,
  val settingsLayerCollection: SettingsLayerCollection,
  val canSaveAsComments: Boolean,
  val presentSaveAsCommentAsLayer: Boolean,
  val showCheckBoxes: Boolean,
  val shouldShowEditorConfigWarning: Boolean,
  val shouldShowEditorConfigSaveSuggestion: Boolean,
  val configFileName: String,
  private val _filteredEntries: RdOptionalProperty<List<Int>>,
  private val _saveEnabled: RdOptionalProperty<Boolean>,
  private val _previewFormatting: RdOptionalProperty<Boolean>,
  private val _onlyShowChanged: RdOptionalProperty<Boolean>,
  private val _save: RdSignal<Unit>,
  private val _saveTo: RdSignal<SettingsLayer>,
  private val _saveToComments: RdSignal<Unit>,
  private val _cancel: RdSignal<Unit>
) : RdBindableBase() {
  constructor(
    title: String, textControl: TextControlId?, selectedRange: RdTextRange?, settings: List<CodeStyleSection>,
    settingsLayerCollection: SettingsLayerCollection, canSaveAsComments: Boolean, presentSaveAsCommentAsLayer: Boolean,
    showCheckBoxes: Boolean, shouldShowEditorConfigWarning: Boolean, shouldShowEditorConfigSaveSuggestion: Boolean, configFileName: String
  ) : this(
    title, textControl, selectedRange, settings, settingsLayerCollection, canSaveAsComments, presentSaveAsCommentAsLayer, showCheckBoxes,
    shouldShowEditorConfigWarning, shouldShowEditorConfigSaveSuggestion, configFileName,
    RdOptionalProperty(FrameworkMarshallers.Int.list()), RdOptionalProperty(FrameworkMarshallers.Bool), RdOptionalProperty(FrameworkMarshallers.Bool),
    RdOptionalProperty(FrameworkMarshallers.Bool), RdSignal(FrameworkMarshallers.Void), RdSignal(SettingsLayer), RdSignal(FrameworkMarshallers.Void),
    RdSignal(FrameworkMarshallers.Void))

  /** The ids of the options shown (those the formatting of the selection depends on). */
  val filteredEntries: IOptProperty<List<Int>> get() = _filteredEntries
  val saveEnabled: IOptProperty<Boolean> get() = _saveEnabled
  /** Whether the editor shows the selection formatted with the options as edited. */
  val previewFormatting: IOptProperty<Boolean> get() = _previewFormatting
  val onlyShowChanged: IOptProperty<Boolean> get() = _onlyShowChanged
  val save: ISignal<Unit> get() = _save
  val saveTo: ISignal<SettingsLayer> get() = _saveTo
  val saveToComments: ISignal<Unit> get() = _saveToComments
  val cancel: ISignal<Unit> get() = _cancel

  init {
    settings.forEachIndexed { i, section -> bindableChildren.add("section$i" to section) }
    bindableChildren.add("filteredEntries" to _filteredEntries)
    bindableChildren.add("saveEnabled" to _saveEnabled)
    bindableChildren.add("previewFormatting" to _previewFormatting)
    bindableChildren.add("onlyShowChanged" to _onlyShowChanged)
    bindableChildren.add("save" to _save)
    bindableChildren.add("saveTo" to _saveTo)
    bindableChildren.add("saveToComments" to _saveToComments)
    bindableChildren.add("cancel" to _cancel)
  }

  /**
   * Only the sections are cloned here: filteredEntries, saveEnabled, previewFormatting and
   * onlyShowChanged start unset in the clone. In rd's generated models, deepClone also copies each
   * property's value.
   */
  override fun deepClone() = ConfigureFormattingRdModel(
    title, textControl, selectedRange, settings.map { it.deepClone() }, settingsLayerCollection, canSaveAsComments, presentSaveAsCommentAsLayer,
    showCheckBoxes, shouldShowEditorConfigWarning, shouldShowEditorConfigSaveSuggestion, configFileName)

  companion object : ISerializer<ConfigureFormattingRdModel> {
    private val sectionsSerializer = CodeStyleSection.list()

    private val entriesSerializer = FrameworkMarshallers.Int.list()

    /** The properties go with their values, so the dialog has them when the model arrives; the signals get their ids from the model's. */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ConfigureFormattingRdModel {
      val id = RdId.read(buffer)
      return ConfigureFormattingRdModel(
        buffer.readString(), buffer.readNullable { TextControlId.read(ctx, buffer) }, buffer.readNullable { RdTextRange.read(ctx, buffer) },
        sectionsSerializer.read(ctx, buffer), SettingsLayerCollection.read(ctx, buffer), buffer.readBoolean(), buffer.readBoolean(),
        buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readString(),
        RdOptionalProperty.read(ctx, buffer, entriesSerializer), RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool),
        RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool), RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool),
        RdSignal(FrameworkMarshallers.Void), RdSignal(SettingsLayer), RdSignal(FrameworkMarshallers.Void), RdSignal(FrameworkMarshallers.Void)).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ConfigureFormattingRdModel) {
      value.rdid.write(buffer)
      buffer.writeString(value.title)
      buffer.writeNullable(value.textControl) { TextControlId.write(ctx, buffer, it) }
      buffer.writeNullable(value.selectedRange) { RdTextRange.write(ctx, buffer, it) }
      sectionsSerializer.write(ctx, buffer, value.settings)
      SettingsLayerCollection.write(ctx, buffer, value.settingsLayerCollection)
      buffer.writeBoolean(value.canSaveAsComments)
      buffer.writeBoolean(value.presentSaveAsCommentAsLayer)
      buffer.writeBoolean(value.showCheckBoxes)
      buffer.writeBoolean(value.shouldShowEditorConfigWarning)
      buffer.writeBoolean(value.shouldShowEditorConfigSaveSuggestion)
      buffer.writeString(value.configFileName)
      RdOptionalProperty.write(ctx, buffer, value._filteredEntries)
      RdOptionalProperty.write(ctx, buffer, value._saveEnabled)
      RdOptionalProperty.write(ctx, buffer, value._previewFormatting)
      RdOptionalProperty.write(ctx, buffer, value._onlyShowChanged)
    }
  }
}
