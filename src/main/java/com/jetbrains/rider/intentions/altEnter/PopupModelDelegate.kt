package com.jetbrains.rider.intentions.altEnter

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem

/** Wraps the model of the submenu of some backend items (extension point `com.intellij.rider.altEnter.popupModelDelegate`). */
interface PopupModelDelegate {
  /** Whether this delegate wraps the submenu of [item]. */
  fun applicable(item: RdPopupMenuModelItem): Boolean

  fun wrapModel(model: PopupModel): PopupModel

  companion object {
    val EP_NAME = ExtensionPointName<PopupModelDelegate>("com.intellij.rider.altEnter.popupModelDelegate")
  }
}
