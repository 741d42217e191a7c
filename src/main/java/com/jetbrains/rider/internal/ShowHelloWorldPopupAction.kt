/*
 * Opens a demo popup menu whose items are plain strings plus one toggle object, and reacts to
 * clicks and expansions. actionPerformed shows the popup and hands its lifetime and view model to
 * populatePopup, which sets the toolbar, caption and item keys, then subscribes to the view
 * model's signals. describeItem turns each key into a visible item, choosing styles and icon by
 * the key's type. Expanding a string item fills a two-entry submenu whose handlers live only as
 * long as that submenu.
 */
package com.jetbrains.rider.internal

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ui.util.RichText
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.services.popups.nova.DescribeItemEventArgs
import com.jetbrains.rider.services.popups.nova.PopupItem
import com.jetbrains.rider.services.popups.nova.PopupItemStyle
import com.jetbrains.rider.services.popups.nova.PopupMenus
import com.jetbrains.rider.services.popups.nova.PopupViewModel
import com.jetbrains.rider.services.popups.nova.layouter.MainWindowLayouter
import com.jetbrains.rider.utils.html

class ShowHelloWorldPopupAction : DumbAwareAction("Show Hello World Popup") {

  /**
   * A mutable key object: a click flips its enabled flag in place, so describeItem and toggledText
   * read the current state from this same instance.
   */
  class ToggledItem(val text: String, var enabled: Boolean = false)

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT) ?: return

    /**
     * The popup hands its own lifetime to fillViewModel, and the subscriptions in populatePopup
     * are bound to that lifetime rather than this eternal one.
     */
    val lifetime = Lifetime.eternal
    PopupMenus.getInstance().show(lifetime, project, PopupMenus.NoneFlags, fillViewModel = { popupLt, vm -> populatePopup(project, popupLt, vm) })
  }

  private fun populatePopup(project: Project, lt: Lifetime, viewModel: PopupViewModel) {
    val buttonToolbarGroup = DefaultActionGroup().apply {
      add(ShowHelloWorldPopupActionActionPerformedActionClosure1x1(AllIcons.Icons.Ide.NextStep))
    }
    viewModel.buttonToolbar.set(buttonToolbarGroup)
    viewModel.adText.set("type for show actions")

    val toggledItem = ToggledItem("toggle")
    viewModel.caption.value = toggledText(toggledItem)

    // Keys may be String or ToggledItem, and the click and describe handlers cast every key that
    // is not a ToggledItem to String.
    viewModel.itemKeys.set(listOf("1.  apple", "2.  banana", "orange", toggledItem))
    viewModel.popupLayouterSource = MainWindowLayouter.getInstance(project).centeredSource

    viewModel.describeItem.advise(lt) {
      describeItem(it)
    }


    viewModel.itemClicked.advise(lt) {
      when(it) {
        is ToggledItem -> {
          it.enabled = !it.enabled
          // it and toggledItem are the same instance, so the caption shows the new flag: after the
          // first click it reads Toggled in link style.
          viewModel.caption.value = toggledText(toggledItem)
        }
        else -> {
          val text = it as String
          Messages.showInfoMessage(html {
            body { +text }
          }.toString(), "Test")
        }
      }
    }

    viewModel.itemExpanded.advise(lt) {
      val key = it.key as String
      with(it.subMenu) {
        // For the key orange, the submenu lists Like orange and Dislike orange.
        itemKeys.set(listOf("Like $key", "Dislike $key"))
        describeItem.advise(it.subMenuLifetime) { arg->
          val item = arg.key as String
          // Submenu items lack the Expandable style, so they cannot open a further level.
          arg.item = PopupItem(item, displayName = RichText(item), shortcut = null, styles = arrayOf(PopupItemStyle.Enabled, PopupItemStyle.ClosableOnExecute))
        }

        itemClicked.advise(it.subMenuLifetime) { subMenuItem ->
          val text = subMenuItem as String
          Messages.showInfoMessage(html {
            body { +text }
          }.toString(), "Test")
        }
      }
    }
  }

  private fun toggledText(toggledItem: ToggledItem): RichText =
    RichText().apply {
      if (toggledItem.enabled)
        append("Toggled", SimpleTextAttributes.LINK_ATTRIBUTES)
      else
        append("No toggled", SimpleTextAttributes.REGULAR_ATTRIBUTES.derive(SimpleTextAttributes.STYLE_STRIKEOUT, null, null, null))
    }

  private fun describeItem(arg: DescribeItemEventArgs) {
    val key = arg.key
    arg.item = when (key) {
      is ToggledItem ->
        PopupItem(key, displayName = RichText(key.text), shortcut = null,
                  styles = arrayOf(PopupItemStyle.Enabled), icon = if (key.enabled) AllIcons.General.Reset else AllIcons.Actions.StartDebugger)

      else -> {
        val name = key as String
        PopupItem(key, displayName = RichText(name), shortcut = null,
                  styles = arrayOf(PopupItemStyle.Enabled, PopupItemStyle.Expandable, PopupItemStyle.ClosableOnExecute),
                  tooltipText = "fruit",
                  icon = AllIcons.Icons.Ide.NextStep)
      }
    }
  }
}
