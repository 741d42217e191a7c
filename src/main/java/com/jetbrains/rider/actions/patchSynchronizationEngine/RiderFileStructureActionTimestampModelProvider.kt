/*
 * Builds a timestamp model holding the id of the node selected in the Structure tool window's
 * tree. It unwraps the selected navigatable step by step down to a
 * `ProtocolFileStructureFakePsiElement`. Any step of an unexpected type gives null.
 */
package com.jetbrains.rider.actions.patchSynchronizationEngine

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElementWrapper
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.FileStructureTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rdclient.fileStructure.ProtocolFileStructureFakePsiElement

class RiderFileStructureActionTimestampModelProvider : ActionTimestampModelProvider {
    override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
        // Outside the Structure tool window no model is made, except in unit test mode, where the
        // tool-window check is skipped.
        if (!isStructureToolWindow(dataContext) && !application.isUnitTestMode) return null

        // Each cast in this chain returns null on a type mismatch, so only tree wrappers around
        // structure view elements backed by a protocol element reach the model.
        val navigatable = dataContext.getData(CommonDataKeys.NAVIGATABLE) as? TreeElementWrapper ?: return null
        val value = navigatable.value as? StructureViewTreeElement ?: return null
        val element = value.value as? ProtocolFileStructureFakePsiElement ?: return null
        // Only the node's id goes into the model.
        return FileStructureTimestampModel(element.node.id)
    }

    companion object {
        /**
         * Matched exactly against the id of the tool window found in the data context.
         */
        const val TOOLWINDOW_ID = "Structure"

        private fun isStructureToolWindow(dataContext: DataContext): Boolean {
            val toolWindow = dataContext.getData(PlatformDataKeys.TOOL_WINDOW)
            // With no tool window in the context, the id is null and the check is false.
            return toolWindow?.id == TOOLWINDOW_ID
        }
    }
}
