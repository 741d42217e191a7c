package com.jetbrains.rider.inspections

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.jetbrains.rider.model.inspections.RiderRunnableInspectionModel

/** Runs the backend's inspections on the whole solution; the results come back as a tab of the Problems view. */
class RiderInspectSolutionAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    RiderInspectionsService.getInstance(e.project ?: return).runInspections()
  }
}

/** Lists the inspections the backend can run in a popup; the one chosen runs. */
class RiderRunInspectionAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val service = RiderInspectionsService.getInstance(e.project ?: return)
    JBPopupFactory.getInstance().createListPopup(object : BaseListPopupStep<RiderRunnableInspectionModel>("Run Inspection", service.runnableInspections) {
      override fun getTextFor(value: RiderRunnableInspectionModel) = value.name
      override fun onChosen(selectedValue: RiderRunnableInspectionModel, finalChoice: Boolean): PopupStep<*>? =
        doFinalStep { service.runInspections(selectedValue) }
    }).showInBestPositionFor(e.dataContext)
  }
}
