// Stand-in for the host client's text-control binding policy: whether an editor is bound to a backend text control.
package com.jetbrains.rdclient.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.ThreeState

interface FrontendTextControlBindingPolicy {
  /** YES or NO decides; UNSURE leaves it to the other policies. */
  fun shouldBind(editor: Editor): ThreeState

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FrontendTextControlBindingPolicy> = ExtensionPointName("com.intellij.rdclient.textControlBindingPolicy")
  }
}
