package com.jetbrains.rider.model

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
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.ISignal

/** The backend's side of the settings dialog: the open options dialog (and the one of a keyword search). */
class SettingsViewModel private constructor(
  private val _optionsDialog: RdOptionalProperty<OptionsDialog>,
  private val _keywordsDialog: RdOptionalProperty<OptionsDialog>
) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(SettingsLayer)
      serializers.register(SettingsLayerCollection)
      serializers.register(PageId)
      serializers.register(OptionsPageInfo)
      registerSimpleOptionsPageTypes(serializers)
      serializers.register(CodeStylePageContent)
      serializers.register(NamingPageContent)
      com.jetbrains.rd.ide.model.registerCodeStyleOptions(serializers)
      serializers.register(EmptyKeywords)
      serializers.register(DefaultSearchableKeywords)
      serializers.register(GroupedSearchableKeywords)
    }

    fun create(lifetime: Lifetime, protocol: IProtocol): SettingsViewModel = SettingsViewModel()

    const val serializationHash = 5408233409170213573L
  }

  override val serializersOwner: ISerializersOwner get() = SettingsViewModel
  override val serializationHash: Long get() = SettingsViewModel.serializationHash

  /** Setting a new dialog here opens it on the backend's side. */
  val optionsDialog: IOptProperty<OptionsDialog> get() = _optionsDialog
  val keywordsDialog: IOptProperty<OptionsDialog> get() = _keywordsDialog

  init {
    bindableChildren.add("optionsDialog" to _optionsDialog)
    bindableChildren.add("keywordsDialog" to _keywordsDialog)
  }

  internal constructor() : this(RdOptionalProperty(OptionsDialog), RdOptionalProperty(OptionsDialog))

  override fun deepClone() = SettingsViewModel()
}

val IProtocol.settingsViewModel: SettingsViewModel
  get() = getOrCreateExtension(SettingsViewModel::class) { SettingsViewModel.create(lifetime, this) }

/** One settings dialog: the pages loaded in it, the layers it can save to, the front end's answers (save, cancel, reload a page, save to a layer) and the page the backend selects. */
class OptionsDialog private constructor(
  val layer: SettingsLayer?,
  private val _loadedPages: RdMap<PageId, LoadedPage>,
  private val _settingsLayerCollection: RdOptionalProperty<SettingsLayerCollection>,
  private val _save: RdSignal<Unit>,
  private val _cancel: RdSignal<Unit>,
  private val _reload: RdSignal<String>,
  private val _saveTo: RdSignal<SettingsLayer>,
  private val _selectPage: RdSignal<String>,
  private val _transactionStorage: RdMap<KeyPathComponents, PredefinedValue>,
  private val _transactionStorageChanged: RdSignal<Unit>
) : RdBindableBase() {
  constructor(layer: SettingsLayer?) : this(
    layer, RdMap(PageId, LoadedPage), RdOptionalProperty(SettingsLayerCollection), RdSignal(FrameworkMarshallers.Void),
    RdSignal(FrameworkMarshallers.Void), RdSignal(FrameworkMarshallers.String), RdSignal(SettingsLayer),
    RdSignal(FrameworkMarshallers.String), RdMap(KeyPathComponents, AbstractPolymorphic(PredefinedValue)), RdSignal(FrameworkMarshallers.Void))

  val loadedPages: IMutableViewableMap<PageId, LoadedPage> get() = _loadedPages
  val settingsLayerCollection: IOptProperty<SettingsLayerCollection> get() = _settingsLayerCollection
  val save: ISignal<Unit> get() = _save
  val cancel: ISignal<Unit> get() = _cancel
  val reload: ISignal<String> get() = _reload
  val saveTo: ISignal<SettingsLayer> get() = _saveTo
  /** The backend asks the open dialog to show a page (by id or name). */
  val selectPage: ISignal<String> get() = _selectPage
  /** Scheme values the dialog edits before they are saved, by settings path; the backend answers each change on transactionStorageChanged. */
  val transactionStorage: IMutableViewableMap<KeyPathComponents, PredefinedValue> get() = _transactionStorage
  val transactionStorageChanged: ISignal<Unit> get() = _transactionStorageChanged

  init {
    bindableChildren.add("loadedPages" to _loadedPages)
    bindableChildren.add("settingsLayerCollection" to _settingsLayerCollection)
    bindableChildren.add("save" to _save)
    bindableChildren.add("cancel" to _cancel)
    bindableChildren.add("reload" to _reload)
    bindableChildren.add("saveTo" to _saveTo)
    bindableChildren.add("selectPage" to _selectPage)
    bindableChildren.add("transactionStorage" to _transactionStorage)
    bindableChildren.add("transactionStorageChanged" to _transactionStorageChanged)
  }

  override fun deepClone() = OptionsDialog(layer)

  companion object : ISerializer<OptionsDialog> {
    private val layerSerializer = SettingsLayer.nullable()
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): OptionsDialog {
      val id = RdId.read(buffer)
      return OptionsDialog(layerSerializer.read(ctx, buffer)).also { it.identify(ReadEntityIdentities, id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: OptionsDialog) {
      value.rdid.write(buffer)
      layerSerializer.write(ctx, buffer, value.layer)
    }
  }
}

/** A page the front end asked for; the backend puts its content in body once loaded. */
class LoadedPage private constructor(private val _body: RdOptionalProperty<OptionsPageInfo>) : RdBindableBase() {
  constructor() : this(RdOptionalProperty(OptionsPageInfo))

  val body: IOptProperty<OptionsPageInfo> get() = _body

  init {
    bindableChildren.add("body" to _body)
  }

  override fun deepClone() = LoadedPage()

  companion object : ISerializer<LoadedPage> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = LoadedPage().also { it.identify(ReadEntityIdentities, RdId.read(buffer)) }
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: LoadedPage) = value.rdid.write(buffer)
  }
}

/** Ids of an entity read from the wire: its children's ids follow from its own, so no new ids are made. */
internal object ReadEntityIdentities : com.jetbrains.rd.framework.IIdentities {
  override fun next(parent: RdId): RdId = error("An entity read from the wire makes no new ids")
}
