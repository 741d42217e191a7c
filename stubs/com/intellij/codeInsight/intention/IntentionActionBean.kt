// Stand-in for the host platform's IntentionActionBean: an intention registered by its class (extension point com.intellij.intentionAction).
package com.intellij.codeInsight.intention

import com.intellij.openapi.extensions.ExtensionPointName

class IntentionActionBean {
  var className: String = ""

  /** The intention the extension names, made once. */
  val instance: IntentionAction by lazy { Class.forName(className).getDeclaredConstructor().newInstance() as IntentionAction }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<IntentionActionBean> = ExtensionPointName("com.intellij.intentionAction")
  }
}
