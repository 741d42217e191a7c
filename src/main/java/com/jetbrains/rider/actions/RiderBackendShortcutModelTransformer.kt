/*
 * Turns a backend shortcut model into an IDE Shortcut, handling only
 * RiderBackendKeyboardShortcutModel.
 */
package com.jetbrains.rider.actions

import com.intellij.openapi.actionSystem.Shortcut
import com.jetbrains.rd.ide.model.RiderBackendKeyboardShortcutModel
import com.jetbrains.rd.ide.model.ShortcutModel
import com.jetbrains.rdclient.actions.cwm.RemoteShortcutModelTransformer

class RiderBackendShortcutModelTransformer: RemoteShortcutModelTransformer {
  override fun tryTransformFrom(model: ShortcutModel): Shortcut? {
    // The as? cast makes any other ShortcutModel type return null instead of throwing.
    return (model as? RiderBackendKeyboardShortcutModel)?.run {
      this.shortcut.toIdeaShortcut()
    }
  }

}
