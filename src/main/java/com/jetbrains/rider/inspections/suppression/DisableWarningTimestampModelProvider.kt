package com.jetbrains.rider.inspections.suppression

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rider.model.inspections.InspectionBackendSuppressionTimestampModel

class DisableWarningTimestampModelProvider : ActionTimestampModelProvider {
    override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
        // Contexts without DISABLE_INSPECTION_DATA produce no model, and actionId is not
        // consulted.
        val dataConstant = dataContext.getData(IdeaInspectionBackendSuppressionDataKeys.DISABLE_INSPECTION_DATA) ?: return null
        return InspectionBackendSuppressionTimestampModel(dataConstant.range, dataConstant.ideaToolId, dataConstant.resharperSeverityId)
    }
}
