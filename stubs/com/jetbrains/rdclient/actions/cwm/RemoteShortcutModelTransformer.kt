// Stand-in for the front-end client layer's transformers of shortcuts described by the backend into host shortcuts.
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.ShortcutModel

interface RemoteShortcutModelTransformer {
  /** The host shortcut for [model], or null when this transformer does not know the model's kind. */
  fun tryTransformFrom(model: ShortcutModel): Shortcut?

  companion object {
    val EP_NAME = ExtensionPointName<RemoteShortcutModelTransformer>("com.intellij.rdclient.remoteShortcutModelTransformer")

    /** The first transformer's answer for [model]. */
    fun transform(model: ShortcutModel): Shortcut? = EP_NAME.extensionList.firstNotNullOfOrNull { it.tryTransformFrom(model) }
  }
}
