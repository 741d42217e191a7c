/*
 * Builds, for an action, a timestamp model listing the ids of the project model entities selected
 * in the solution view. It returns null when the context has no project, when an editor is
 * available, or when none of the selected entities yields an id.
 */
package com.jetbrains.rider.actions.patchSynchronizationEngine

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.SolutionViewSelectedItemsTimestampModel
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rider.projectView.workspace.getId
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities
import com.jetbrains.rider.util.idea.getEditor

@Suppress("unused")
class RiderSolutionViewTimestampModelProvider : ActionTimestampModelProvider {
    override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
        val project = dataContext.getProject() ?: return null

        val editor = getEditor(dataContext)

        if (editor != null) {
            // Don't send when an editor is available.
            return null
        }

        // Entities for which getId returns null are dropped instead of failing the whole model.
        val ids = dataContext.getProjectModelEntities().mapNotNull { entity -> entity.getId(project) }

        // With an empty list it returns no model rather than a model with no ids.
        if (!ids.any()) {
            return null
        }

        return SolutionViewSelectedItemsTimestampModel(ids)
    }
}
