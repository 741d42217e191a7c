// Stand-in for the host platform's MessageDialogBuilder: a yes/no or OK/cancel question, asked through Messages.
package com.intellij.openapi.ui

import javax.swing.Icon

abstract class MessageDialogBuilder protected constructor(val title: String, val message: String, var icon: Icon?) {
  protected abstract val buttons: Array<String>

  /** Asks the question; true when the first button (yes, OK) is chosen. */
  fun icon(icon: Icon?): MessageDialogBuilder = apply { this.icon = icon }

  /** Asks the question over [parent]; true when the first button is chosen. */
  fun ask(parent: java.awt.Component?): Boolean = guessWindowAndAsk()

  fun guessWindowAndAsk(): Boolean = Messages.showDialog(message, title, buttons, 0, icon) == 0

  class YesNo(title: String, message: String, icon: Icon?) : MessageDialogBuilder(title, message, icon) {
    override val buttons = arrayOf("Yes", "No")
  }

  class OkCancel(title: String, message: String, icon: Icon?) : MessageDialogBuilder(title, message, icon) {
    override val buttons = arrayOf(Messages.getOkButton(), "Cancel")
  }

  companion object {
    @JvmStatic
    @JvmOverloads
    fun yesNo(title: String, message: String, icon: Icon? = Messages.getQuestionIcon()): YesNo = YesNo(title, message, icon)

    @JvmStatic
    fun okCancel(title: String, message: String): OkCancel = OkCancel(title, message, Messages.getQuestionIcon())
  }
}
