/*
 * Holds one popup's items, selection, click signals and optional preview, and links nested popups
 * through a parent chain. Call initViewModel after itemKeys is set. It wires the list model's
 * filter cascade: each key list is turned into PopupItems by describeItem handlers and fed to the
 * cascade. Execute and delete requests from the cascade come back here and edit itemKeys, which
 * refills the cascade. Closing a closable item or prolonging for execution also reaches every
 * parent.
 */
package com.jetbrains.rider.services.popups.nova

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfoWithFileTypeString
import com.jetbrains.rd.ui.bindable.ViewModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rdclient.services.popups.toInfo
import com.jetbrains.rider.services.popups.nova.impl.DefaultPopupListModel
import com.jetbrains.rider.services.popups.nova.layouter.PopupLayouterSource
import java.util.EnumSet

/**
 * parent is the enclosing popup; a closable execute terminates this model and then each parent in
 * turn.
 */
class PopupViewModel(val lifetimeDef: LifetimeDefinition, val project: Project, private val parent: PopupViewModel?) {
  var popupLayouterSource: PopupLayouterSource? = null
  val itemKeys: IOptProperty<List<Any>> = OptProperty()

  val lifetime = lifetimeDef.lifetime

  val beforeExecuteClosableKey: ISignal<Any?> = Signal()
  private val mySelectedItemKey = Property<Any?>(null)

  private val myItemClicked = Signal<Any?>()
  val itemClicked: ISource<Any?> = myItemClicked

  val itemExpanded = Signal<ItemExpandedEventArgs>()
  val selectedItemKey: IPropertyView<Any?> = mySelectedItemKey
  var calculateModelPreview: (suspend (key: Any) -> RdIntentionPreviewInfoWithFileTypeString?)? = null
  val describeItem = Signal<DescribeItemEventArgs>()
  /**
   * Created on first use, bound to this model's lifetime.
   */
  val listModel: PopupListModel by lazy { DefaultPopupListModel(lifetime) }

  val caption = Property<ViewModel?>(null)

  val buttonToolbar = OptProperty<ActionGroup>()
  val adText = OptProperty<String>()

  var alwaysShowSearch = false
  var noItemsBannerText: String? = null

  /**
   * Both early exits terminate the lifetime before any subscription is made. Example:
   * NO_ITEMS_BANNER_IF_NO_ITEMS with no keys gives ShowNoItemsBanner, and DO_NOTHING_IF_NO_ITEMS
   * alone gives DoNothingIfNoItems.
   */
  fun initViewModel(showFlags: EnumSet<ShowFlags>): ViewModelStatus {
    // An unset itemKeys counts as empty.
    val isItemsEmpty = itemKeys.valueOrDefault(emptyList()).isEmpty()
    if ((showFlags.contains(ShowFlags.NO_ITEMS_BANNER_IF_NO_ITEMS) || showFlags.contains(
        ShowFlags.DO_NOTHING_IF_NO_ITEMS)) && isItemsEmpty) {
      lifetimeDef.terminate(true)
      return if (showFlags.contains(ShowFlags.NO_ITEMS_BANNER_IF_NO_ITEMS))
        ViewModelStatus.ShowNoItemsBanner
      else
        ViewModelStatus.DoNothingIfNoItems
    }
    if (showFlags.contains(ShowFlags.ALWAYS_SHOW_SEARCH)) alwaysShowSearch = true

    val filtersCascade = listModel.filtersCascade
    val removeSequentially = Signal<ItemIndexEventArgs>()

    filtersCascade.incomingExecute.advise(lifetime) { executeItem(filtersCascade, removeSequentially, it) }
    removeSequentially.advise(lifetime) { removeItemAtIndex(it) }
    filtersCascade.incomingDelete.advise(lifetime) { removeApprovedItem(it) }

    val searchFilter = listModel.searchHost.createFilter(lifetime)
    filtersCascade.filters += searchFilter

    // Every change of itemKeys describes all keys again and replaces the cascade's input.
    itemKeys.flowInto(lifetime, filtersCascade.inputItems) { describeItems(it) }

    if (showFlags.contains(ShowFlags.AUTO_EXECUTE_IF_SINGLE_ENABLED_ITEM)) {
      val initialItems = filtersCascade.inputItems.valueOrDefault(emptyList())
      // The single item must be both enabled and closable; two items, or one non-closable item,
      // fall through to Prepared.
      if (initialItems.all { it.isEnabled && it.isClosableOnExecute } && initialItems.size == 1) {
        myItemClicked.fire(initialItems.first().key)

        lifetimeDef.terminate(true)

        return ViewModelStatus.ImmediatelyExecuted
      }
    }

    // Selection mirroring is set up only when the popup will actually be shown.
    listModel.selectedItem.flowInto(lifetime, mySelectedItemKey) { it?.key }

    return ViewModelStatus.Prepared
  }

  private var executingItem = false

  /**
   * Ignored once prolongForExecuting has run; the flag is never reset, so from then on only that
   * lifetime ends this model.
   */
  fun terminateModel() {
    if (executingItem) return

    lifetimeDef.terminate(true)
  }

  /**
   * The given lifetime keeps this popup and all its parents alive, and ends each of them when it
   * terminates.
   */
  fun prolongForExecuting(lifetime: Lifetime) {
    executingItem = true
    parent?.prolongForExecuting(lifetime)
    lifetime.onTermination { lifetimeDef.terminate(true) }
  }

  /**
   * A closable item fires beforeExecuteClosableKey before the click and then closes the whole
   * parent chain. A non-closable item stays open, and its position is sent through removeAtIndex.
   */
  private fun executeItem(cascade: PopupItemsFiltersCascade, removeAtIndex: Signal<ItemIndexEventArgs>, item: PopupItem) {
    if (item.isClosableOnExecute)
      beforeExecuteClosableKey.fire(item.key)

    myItemClicked.fire(item.key)

    if (item.isClosableOnExecute) {
      terminateWithParents()
    }
    else {
      // indexOf compares by equality, so the first equal item is found.
      val index = cascade.inputItems.valueOrThrow.indexOf(item)
      if (index != -1) {
        removeAtIndex.fire(ItemIndexEventArgs(index, item))
      }
      else {
        LOG.error("Executed item isn't been contained into current items.")
      }
    }
  }

  /**
   * Setting the list without the item and then the full list again makes the cascade rebuild. For
   * example, index 2 of [a, b, c] sets [a, b], then [a, b, c]. The selected index is read before
   * this and written back afterwards.
   */
  private fun removeItemAtIndex(args: ItemIndexEventArgs) {
    val index = args.index
    val selectedIndexCached = listModel.selectedIndex.value

    val listWithItem = itemKeys.valueOrThrow.toMutableList()
    val listWithoutItem = itemKeys.valueOrThrow.toMutableList()
    listWithoutItem.removeAt(index)

    itemKeys.set(listWithoutItem)
    itemKeys.set(listWithItem)

    listModel.selectedIndex.value = selectedIndexCached
  }

  private fun terminateWithParents() {
    terminateModel()
    parent?.terminateWithParents()
  }

  private fun removeApprovedItem(item: PopupItem) {
    val itemKey = item.key
    val eventArgs = ApproveItemEventArgs(itemKey, this)
    // The item is deleted only when approve is true; otherwise nothing changes.
    if (eventArgs.approve) {
      val itemsWithoutDeletedItem = itemKeys.valueOrThrow.toMutableList()
      // remove drops only the first key equal to itemKey.
      val removed = itemsWithoutDeletedItem.remove(itemKey)
      assert(removed)

      itemKeys.set(itemsWithoutDeletedItem)
    }
  }

  /**
   * A describeItem handler must set args.item for every key; if none does, the !! throws.
   */
  private fun describeItems(keys: List<Any>) = keys.map {
    val args = DescribeItemEventArgs(it, this)
    describeItem.fire(args)
    args.item!!
  }

  /**
   * Returns EMPTY when no calculator is set, when it returns null, or when toInfo returns null.
   * The named file type is looked up first, and defaultFileTypeCalculator is used when there is no
   * name or it is not found.
   */
  suspend fun calculateIntentionPreviewInfo(key: Any, defaultFileTypeCalculator: () -> FileType): IntentionPreviewInfo {
    val model = calculateModelPreview
                ?: return IntentionPreviewInfo.EMPTY
    val info = model(key)
               ?: return IntentionPreviewInfo.EMPTY

    val (modelInfo, naturalModelFileType) = info
    val fileType =
      if (naturalModelFileType != null)
        FileTypeManager.getInstance().findFileTypeByName(naturalModelFileType) ?: defaultFileTypeCalculator()
      else
        defaultFileTypeCalculator()

    return modelInfo.toInfo(fileType) ?: IntentionPreviewInfo.EMPTY
  }

  companion object {
    private val LOG = Logger.getInstance(PopupViewModel::class.java)
  }
}
