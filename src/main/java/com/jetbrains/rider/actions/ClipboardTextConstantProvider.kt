/*
 * Gets the transferable from the paste action's provider in the data context and wraps its string
 * content in a single clipboard text constant. When the context has no provider, or the provider
 * produces nothing, it returns an empty list.
 */
package com.jetbrains.rider.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.EditorModificationUtil
import com.intellij.openapi.editor.actions.PasteAction
import com.intellij.util.Producer
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.actions.RdDataConstantProvider
import com.jetbrains.rd.ide.model.ClipboardTextConstant
import com.jetbrains.rd.ide.model.RdDataConstant
import java.awt.datatransfer.Transferable

// Supplies the text content of the pasteable clipboard data as a data constant.
class ClipboardTextConstantProvider : RdDataConstantProvider {
    override fun getDataConstants(dataContext: DataContext): List<RdDataConstant> {
        val transferable = dataContext.getData<Producer<Transferable>>(PasteAction.TRANSFERABLE_PROVIDER)?.produce() ?: return ContainerUtil.emptyList()
        return listOf(ClipboardTextConstant(EditorModificationUtil.getStringContent(transferable)))
    }
}
