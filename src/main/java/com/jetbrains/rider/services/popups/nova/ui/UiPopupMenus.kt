/*
 * Shows a popup menu for a popup view model, choosing where it goes from the kind of layouter that
 * the model's layouter source creates: the best position for a data context, a fixed editor point,
 * or a computed location beside an owner, focused or frame component. Whenever the popup cannot be
 * placed, or showing it throws, the model is terminated instead. When there are no items, an error
 * hint is shown in the editor found in the focused data context.
 */
package com.jetbrains.rider.services.popups.nova.ui

import com.intellij.codeInsight.hint.HintManager
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.ui.popup.WizardPopup
import com.jetbrains.rider.services.popups.nova.PopupMenus
import com.jetbrains.rider.services.popups.nova.PopupViewModel
import com.jetbrains.rider.services.popups.nova.layouter.EditorPositionLayouter
import com.jetbrains.rider.services.popups.nova.layouter.HackPopupLayouter
import com.jetbrains.rider.services.popups.nova.layouter.getLocation

class UiPopupMenus : PopupMenus() {
  private fun showErrorHintForContext(model: PopupViewModel, context: DataContext) {
    CommonDataKeys.EDITOR.getData(context)?.let {
      showErrorHint(it, model)
    } ?: Logger.getInstance(UiPopupMenus::class.java).error("context is not editor")
  }

  override fun showPopup(viewModel: PopupViewModel, popup: WizardPopup) {
    val wizardPopup = popup
    // Throws when the model has no layouter source; the layouter is created for the model's
    // lifetime.
    val layouter = viewModel.popupLayouterSource!!.createLayouter(viewModel.lifetime)
    when (layouter) {
      is HackPopupLayouter -> {
        wizardPopup.showInBestPositionFor(layouter.dataContext)
        return
      }
      is EditorPositionLayouter -> {
        wizardPopup.show(layouter.point)
        return
      }
    }
    // Only layouters of neither special kind get this far; for the default project the model is
    // ended rather than shown.
    if (layouter.project.isDefault) {
      viewModel.terminateModel()
      return
    }

    // The popup's preferred size is given to the layouter before its layout value is read; a null
    // layout ends the model.
    layouter.size.set(wizardPopup.preferredContentSize)
    val layoutResult = layouter.layout.value

    if (layoutResult == null) {
      viewModel.terminateModel()
      return
    }

    // The parent falls back from the layouter's owner to the project's focused component, then to
    // the component of the project's frame.
    @Suppress("LiftReturnOrAssignment")
    val parent = layouter.owner ?: WindowManagerEx.getInstanceEx().getFocusedComponent(layouter.project) ?: WindowManagerEx.getInstanceEx().findFrameFor(layouter.project)?.component

    if (parent == null) {
      viewModel.terminateModel()
      return
    }

    try
    {
      wizardPopup.show(parent, layoutResult.getLocation().x, layoutResult.getLocation().y, true)
    } catch (t: Throwable) {
      viewModel.terminateModel()
      throw t
    }
  }

  override fun showNoItemsBanner(viewModel: PopupViewModel) {
    DataManager.getInstance().dataContextFromFocus.doWhenDone<DataContext> {
      // If the context holds no editor, no hint is shown and an error is logged instead.
      showErrorHintForContext(viewModel, it!!)
    }
  }

  protected fun showErrorHint(editor: Editor, viewModel: PopupViewModel) {
    // Falls back to a fixed text when the model gives no banner text.
    HintManager.getInstance().showErrorHint(editor, viewModel.noItemsBannerText ?: "No items to show")
  }
}
