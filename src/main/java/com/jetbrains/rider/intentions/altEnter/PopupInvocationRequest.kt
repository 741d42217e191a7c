package com.jetbrains.rider.intentions.altEnter

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.jetbrains.ide.model.popups.IRdPopupMenuModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.services.IdeBackend

/** How a backend popup menu is asked for; [request] is what is sent to ask for it. */
abstract class PopupInvocationRequest<T>(val request: T) {
  /**
   * Asks [backend] for the menu for [editor] and passes each model that comes while [lifetime] lasts to
   * [handleSuitablePopupModel], until it takes one (returns true).
   */
  abstract fun executePopupInvocation(
    lifetime: Lifetime,
    backend: IdeBackend,
    editor: Editor,
    logger: Logger,
    handleSuitablePopupModel: (IRdPopupMenuModel) -> Boolean,
  )
}
