/*
 * Builds a timestamp model that records whether the current file is ignored, as judged by the
 * project's `RiderIgnoreProvider` service.
 */
package com.jetbrains.rider.actions.patchSynchronizationEngine

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.AiIgnoreTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

class RiderAIIgnoreTimestampModelProvider : ActionTimestampModelProvider {
    override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
        // Without both a project and a virtual file there is nothing to check, so no model is
        // produced.
        val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return null
        val virtualFile = dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
        val result = project.service<RiderIgnoreProvider>().isIgnored(virtualFile)

        // The model carries only the boolean ignore result.
        return AiIgnoreTimestampModel(result)
    }
}
