/*
 * Turns a PopupViewModel into a platform list popup and keeps the popup in sync with the model for
 * the model's lifetime. show first calls initViewModel, and only the Prepared status builds a
 * popup. For that status it also subscribes to expand events, so submenu view models are created
 * recursively, each one in its own slot of SequentialLifetimes. buildListPopup wires selection, ad
 * text, caption, toolbar and busy text to the popup under the view model's lifetime. The popup is
 * then handed to the abstract showPopup, and subclasses decide how popups and the no-items banner
 * appear.
 */
package com.jetbrains.rider.services.popups.nova

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.EngravedLabel
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.components.JBList
import com.intellij.ui.popup.WizardPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.ui.popup.list.ListPopupWrapper
import com.intellij.util.application
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.ui.bindable.ViewRegistry
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rider.services.popups.nova.ui.RiderPopupStep
import com.jetbrains.rider.ui.customizeAsPopupTitle
import java.awt.BorderLayout
import java.awt.Dimension
import java.util.EnumSet
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.event.ListSelectionListener
import kotlin.math.max
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class PopupMenus {
  companion object {
    /**
     * Default flag set for show, holding only ShowFlags.NONE.
     */
    val NoneFlags = EnumSet.of(ShowFlags.NONE)
    /**
     * Looks up the application-level service registered for this type.
     */
    fun getInstance() = application.service<PopupMenus>()

    /**
     * Assigned to maxRowCount in buildListPopup, so longer lists scroll instead of growing the
     * popup.
     */
    private val MAX_VISIBLE_NUMBER_OF_ROW = 18
  }

  /**
   * Use platform popups to show them from frontend, see [com.intellij.openapi.ui.popup.JBPopupFactory.createListPopup]
   */
  @Deprecated("Use platform popups to show them from frontend, see JBPopupFactory.getInstance().createListPopup(...)")
  fun show(lifetime: Lifetime,
           project: Project,
           showFlags: EnumSet<ShowFlags>,
           fillViewModel: (Lifetime, PopupViewModel) -> Unit
  ) {
    // fillViewModel runs before show, so the model is already filled when initViewModel computes
    // its status. Everything advised on the nested lifetime ends when the caller's lifetime ends.
    lifetime.createNested {
      show(PopupViewModel(it, project, parent = null).also { model -> fillViewModel(it.lifetime, model) }, showFlags)
    }
  }

  /**
   * Dispatches on the status returned by initViewModel. The ImmediatelyExecuted and
   * DoNothingIfNoItems statuses show nothing, and ShowNoItemsBanner goes to the subclass banner
   * instead of a list.
   */
  fun show(viewModel: PopupViewModel, showFlags : EnumSet<ShowFlags> = NoneFlags, customizePopup: ((PopupViewModel, ListPopupImpl) -> Unit)? = null) {
    val status = viewModel.initViewModel(showFlags)
    when (status) {
      ViewModelStatus.Prepared -> {
        // Each next() call ends the lifetime it handed out before. So when item A and then item B
        // are expanded, A's submenu lifetime ends before B's submenu is opened.
        val triggeredByExpandItemLifetimes = SequentialLifetimes(viewModel.lifetime)
        viewModel.listModel.filtersCascade.incomingExpand.advise(viewModel.lifetime) { expandedItem ->
          val triggeredByExpandItemLifetime = triggeredByExpandItemLifetimes.next()
          openSubMenuInLifetime(triggeredByExpandItemLifetime, expandedItem, viewModel)
        }
        buildListPopup(viewModel, customizePopup)
      }
      ViewModelStatus.ImmediatelyExecuted -> {}
      ViewModelStatus.ShowNoItemsBanner -> showNoItemsBanner(viewModel)
      ViewModelStatus.DoNothingIfNoItems -> {}
    }
  }

  /**
   * Creates a child view model on a nested lifetime and lets itemExpanded subscribers fill it. For
   * Prepared it only subscribes to further expands, recursing one level deeper with its own
   * SequentialLifetimes.
   */
  private fun openSubMenuInLifetime(lifetime: Lifetime, expandedItem: PopupItem, parentViewModel: PopupViewModel) {
    lifetime.createNested {
      val submenuViewModel = PopupViewModel(it, parentViewModel.project, parent = parentViewModel)
      // Fired before initViewModel so listeners can add items to submenuViewModel, using the
      // submenu lifetime, before its status is decided.
      parentViewModel.itemExpanded.fire(ItemExpandedEventArgs(expandedItem.key, parentViewModel, it.lifetime, submenuViewModel))
      // Submenus always use NONE flags, whatever flags the root popup was shown with.
      val status = submenuViewModel.initViewModel(EnumSet.of(ShowFlags.NONE))
      when (status) {
        ViewModelStatus.Prepared -> {
          val submenuLifetimes = SequentialLifetimes(it.lifetime)
          submenuViewModel.listModel.filtersCascade.incomingExpand.advise(it.lifetime) { expandedItem ->
            openSubMenuInLifetime(submenuLifetimes.next(), expandedItem, submenuViewModel)
          }
        }
        ViewModelStatus.ImmediatelyExecuted -> {}
        ViewModelStatus.ShowNoItemsBanner -> showNoItemsBanner(submenuViewModel)
        ViewModelStatus.DoNothingIfNoItems -> {}
      }
    }
  }

  private fun buildListPopup(viewModel: PopupViewModel, customizePopup: ((PopupViewModel, ListPopupImpl) -> Unit)?) {
    val listPopupStep = RiderPopupStep(viewModel)
    val popup = JBPopupFactory.getInstance().createListPopup(listPopupStep)
    // createListPopup may return a ListPopupWrapper instead of a ListPopupImpl; in that case the
    // wrapper's base ListPopupImpl is used, so every later call works on a ListPopupImpl.
    val listPopup = popup as? ListPopupImpl ?: (popup as ListPopupWrapper).basePopup as ListPopupImpl
    customizePopup?.let { it(viewModel, listPopup) }
    // The list's selection listener mirrors the UI selection index into listModel.selectedIndex.
    val list = listPopup.list as JBList<*>

    val listener = ListSelectionListener {
      viewModel.listModel.selectedIndex.value = list.selectedIndex
    }

    // The listener is attached only if the lifetime is still alive, and is detached when it
    // terminates.
    viewModel.lifetime.bracketIfAlive({
                                        list.addListSelectionListener(listener)
                                      }, {
                                        list.removeListSelectionListener(listener)
                                      })

    viewModel.adText.advise(viewModel.lifetime) { text ->
      listPopup.setAdText(text)
    }

    // A null caption leaves the title untouched. A SimpleColoredComponent or JLabel view is
    // rebuilt as an engraved title label that keeps its text and icon, and any other view is used
    // as it is.
    viewModel.caption.advise(viewModel.lifetime) {
      if (it == null) return@advise
      val captionComponent = ViewRegistry.getInstance().getView(it, viewModel.lifetime)
      val popupHeaderClr = when (captionComponent) {
        is SimpleColoredComponent -> {
          val text = captionComponent.toString()
          createTitleLabel(text, captionComponent.icon)
        }
        is JLabel -> {
          val text = captionComponent.text
          createTitleLabel(text, captionComponent.icon)
        }
        else -> captionComponent
      }

      setupPopupTitle(listPopup, popupHeaderClr, viewModel.buttonToolbar.valueOrNull)
      // This subscription is made inside the caption handler under the view model's lifetime. On
      // every toolbar change it clears the title panel and re-adds the header together with the
      // new actions.
      viewModel.buttonToolbar.change.advise(viewModel.lifetime) { actions ->
        (listPopup.title).removeAll()
        setupPopupTitle(listPopup, popupHeaderClr, actions)
      }
      // The accessible name comes from the header itself if it is a JLabel, otherwise from its
      // first JLabel child. If there is neither, the name is left as it was.
      val captionLabel = popupHeaderClr as? JLabel ?: popupHeaderClr.components.filterIsInstance<JLabel>().firstOrNull()
      captionLabel?.let{ list.accessibleContext.accessibleName = captionLabel.text }
    }

    // While filtersCascade is busy, the list's empty text shows the search message. When the busy
    // lifetime ends, the original empty text is restored.
    viewModel.listModel.searchHost.getSearchMessage()?.let{
      val initialListEmptyText = list.emptyText.text
      viewModel.listModel.filtersCascade.isBusy.whenTrue(viewModel.lifetime) { busyLifetime ->
        list.setEmptyText(it)
        busyLifetime.onTermination { list.setEmptyText(initialListEmptyText) }
      }
    }

    listPopup.executeExpandedItemOnClick = true
    listPopup.maxRowCount = MAX_VISIBLE_NUMBER_OF_ROW
    showPopup(viewModel, listPopup)
  }

  private fun createTitleLabel(text: String, icon: Icon) = EngravedLabel(text).apply {
    this.icon = icon
  }.customizeAsPopupTitle()

  /**
   * With actions, the header goes WEST and a toolbar goes EAST, and the bounds are the sum of
   * their widths at the header's height. Without actions, the header fills CENTER. Either way the
   * title never shrinks. Example: a 100x20 title with an 80x24 header becomes 100x24 in the new UI
   * and 100x32 in the classic UI, which adds a scaled 8.
   */
  private fun setupPopupTitle(popup: ListPopupImpl, header: JComponent, actions: ActionGroup?) {
    val headerBounds = if (actions != null) {
      val buttonToolbar = ActionToolbarImpl("popup", actions, true).apply {
        isOpaque = false

        // In the new UI the toolbar gets 10 px of right padding.
        border = if(ExperimentalUI.isNewUI()) BorderFactory.createEmptyBorder(0, 0, 0, 10) else BorderFactory.createEmptyBorder()

        setTargetComponent(popup.component)
      }

      (actions as? DefaultActionGroup)?.childActionsOrStubs?.let {
        it.forEach { action ->
          action.registerCustomShortcutSet(action.shortcutSet, popup.content, popup as Disposable)
        }
      }

      popup.title.add(header, BorderLayout.WEST)
      popup.title.add(buttonToolbar, BorderLayout.EAST)

      val res = Dimension(
        header.preferredSize.width + buttonToolbar.preferredSize.width,
        header.preferredSize.height)
      if(ExperimentalUI.isNewUI()) {
        popup.title.border = JBUI.Borders.compound(
          JBUI.Borders.customLineBottom(JBUI.CurrentTheme.CustomFrameDecorations.separatorForeground()),
          JBUI.Borders.emptyLeft(10)
        )
        popup.title.background = JBUI.CurrentTheme.ComplexPopup.HEADER_BACKGROUND
      } else {
        popup.title.background = JBUI.CurrentTheme.Popup.headerBackground(true)
      }

      res
    }
    else {
      popup.apply { title.add(header, BorderLayout.CENTER) }
      header.preferredSize
    }

    if(ExperimentalUI.isNewUI()) {
      popup.title.preferredSize = Dimension(
        max(popup.title.preferredSize.width, headerBounds.width),
        max(popup.title.preferredSize.height, headerBounds.height))
    } else {
      popup.title.preferredSize = Dimension(
        max(popup.title.preferredSize.width, headerBounds.width),
        max(popup.title.preferredSize.height, headerBounds.height) + JBUI.scale(8))
    }
  }

  /**
   * Subclasses decide how and where the built popup is displayed.
   */
  protected abstract fun showPopup(viewModel: PopupViewModel, popup: WizardPopup)
  /**
   * Called for the ShowNoItemsBanner status, both for root menus and for submenus.
   */
  protected abstract fun showNoItemsBanner(viewModel: PopupViewModel)
}
