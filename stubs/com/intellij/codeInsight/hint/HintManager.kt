// Stand-in for the host platform's HintManager: editor hints, shown in this headless host as lines on the host console and kept until hidden.
package com.intellij.codeInsight.hint

import com.intellij.idea.HostConsole
import com.intellij.openapi.editor.Editor
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

open class HintManager {
  /** A hint on show: its editor, text and the listener of its links (null when it has none). */
  class Hint(val editor: Editor, val text: String, val hyperlinkListener: HyperlinkListener?) {
    /** What a click on a link of the hint does. */
    fun clickLink(description: String = "") {
      hyperlinkListener?.hyperlinkUpdate(HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, description))
    }
  }

  private val shown = mutableListOf<Hint>()

  /** The hints on show now, the oldest first. */
  val hints: List<Hint> get() = synchronized(shown) { shown.toList() }

  fun showInformationHint(editor: Editor, text: String) = showInformationHint(editor, text, null)

  fun showErrorHint(editor: Editor, text: String) {
    synchronized(shown) { shown.add(Hint(editor, text, null)) }
    HostConsole.output.println("[error hint] $text")
  }

  fun showInformationHint(editor: Editor, text: String, hyperlinkListener: HyperlinkListener?) {
    synchronized(shown) { shown.add(Hint(editor, text, hyperlinkListener)) }
    HostConsole.output.println("[hint] $text")
  }

  private val onHidden = HashMap<Hint, Runnable>()

  /** Shows [component] (its text when it is a label) as a hint; [onHidden] runs when the hint is hidden. */
  fun showInformationHint(editor: Editor, component: javax.swing.JComponent, onHidden: Runnable?) {
    val hint = Hint(editor, (component as? javax.swing.JLabel)?.text ?: component.toString(), null)
    synchronized(shown) {
      shown.add(hint)
      if (onHidden != null) this.onHidden[hint] = onHidden
    }
    HostConsole.output.println("[hint] ${hint.text}")
  }

  fun hideAllHints() {
    val callbacks = synchronized(shown) { shown.clear(); onHidden.values.toList().also { onHidden.clear() } }
    callbacks.forEach(Runnable::run)
  }

  companion object {
    private val instance = HintManager()
    const val ABOVE: Short = 1
    const val UNDER: Short = 2
    const val HIDE_BY_TEXT_CHANGE = 0x2
    const val HIDE_BY_SCROLLING = 0x20
    const val HIDE_IF_OUT_OF_EDITOR = 0x40

    @JvmStatic
    fun getInstance(): HintManager = instance
  }
}
