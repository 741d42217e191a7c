/*
 * Describes one row of a popup list: its icon, rich-text name, tail text, tooltip, group header,
 * colour and style flags. Equality and hashing depend on key alone, so two items with the same key
 * match even when their other fields differ. The item also serves as a ShortcutProvider and
 * AnActionHolder, so the platform's list renderer can read a shortcut and keystroke text from it.
 */
package com.jetbrains.rider.services.popups.nova

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionHolder
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.ShortcutProvider
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.ui.popup.list.PopupListElementRenderer
import com.jetbrains.rd.ui.util.RichText
import org.jetbrains.annotations.Nls
import java.awt.Color
import java.util.EnumSet
import javax.swing.Icon
import javax.swing.KeyStroke

data class PopupItem(
  val key: Any,
  val icon: Icon?,
  val displayName: RichText,
  val shortcut: String?,
  val tailText: RichText?,
  val tailIcon: Icon?,
  val typeChar: Char?,
  @Nls val tooltipText: String,
  @Nls val groupHeaderTextAbove: String?,
  val bgColor: Color?,
  val style: EnumSet<PopupItemStyle>
): ShortcutProvider, AnActionHolder {

  /**
   * PopupItemStyle.None is always added to the style set, so EnumSet.of always gets at least one
   * value. For example, passing no styles gives a set holding only None.
   */
  constructor(
    key: Any,
    icon: Icon? = null,
    displayName: RichText = RichText("unnamed item"),
    shortcut: String?,
    tailText: RichText? = null,
    tailIcon: Icon? = null,
    typeChar: Char? = null,
    @Nls tooltipText: String = "",
    @Nls groupHeaderTextAbove: String? = null,
    bgColor: Color? = null,
    vararg styles: PopupItemStyle
  ) : this(key, icon, displayName, shortcut, tailText, tailIcon, typeChar, tooltipText, groupHeaderTextAbove, bgColor,
           EnumSet.of(PopupItemStyle.None, *styles))

  override fun equals(other: Any?): Boolean {
    return when {
      this === other -> true
      other !is PopupItem -> false
      other.key == this.key -> true
      else -> false
    }
  }

  override fun hashCode(): Int {
    return key.hashCode()
  }

  /**
   * A new action object is built on every call. Its only real behaviour is answering the
   * renderer's CUSTOM_KEY_STROKE_TEXT lookup.
   */
  override fun getAction(): AnAction =
    object : AnAction(), UserDataHolder {
      override fun actionPerformed(e: AnActionEvent) {
      }

      override fun <T> putUserData(key: Key<T>, value: T) {
      }

      override fun <T> getUserData(key: Key<T>): T? {
        return when(key) {
          // Uses the shortcut string if one is set, otherwise the tail text's plain text,
          // otherwise null.
          PopupListElementRenderer.CUSTOM_KEY_STROKE_TEXT -> ((this@PopupItem.shortcut ?: this@PopupItem.tailText?.text) as T?)
          else -> null
        }
      }
    }

  override fun getShortcut(): ShortcutSet? {
    // Parses the uppercased character as a key name, so 'a' becomes "A". If that string yields no
    // keystroke, it falls back to the typed-character keystroke.
    return if (typeChar != null) CustomShortcutSet(KeyStroke.getKeyStroke(typeChar.uppercaseChar().toString()) ?: KeyStroke.getKeyStroke(typeChar)) else null
  }
}
