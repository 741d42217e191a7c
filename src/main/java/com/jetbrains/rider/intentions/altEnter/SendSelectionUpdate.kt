package com.jetbrains.rider.intentions.altEnter

import com.intellij.util.ui.update.Update
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupSelection
import com.jetbrains.rd.util.lifetime.isAlive

/**
 * If [key] is null, that means the empty item was selected, i.e. clear the selection
 */
internal class SendSelectionUpdate(private val key: Any?, private val model: ReSharperPopupModel) : Update("SendSelection") {
  override fun run() {
    // A key that is not an RdPopupMenuModelItem, including null, sends a null item id, which
    // clears the selection.
    val itemModel = key as? RdPopupMenuModelItem
    // Nothing is sent until menu items exist, because the selection must carry their version.
    val version = model.menuItems.valueOrNull?.version
                  ?: return
    model.menuModel.selectedItem.set(RdPopupSelection(itemModel?.itemId, version))
  }

  /**
   * Once the model lifetime ends, this queued update is treated as disposed.
   */
  override fun isDisposed() = !model.lifetime.isAlive
}
