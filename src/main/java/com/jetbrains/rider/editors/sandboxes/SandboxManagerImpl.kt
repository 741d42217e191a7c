/*
 * Tags editors and documents as sandboxes by storing a SandboxInfo in the document's user data
 * under a private key, which getSandboxInfo reads back. Marking an editor can also install a
 * completion filter that drops lookup items whose item type appears in the info's
 * disableCompletion list. Both markAsSandbox overloads cast to SandboxInfo, so other
 * AbstractSandboxInfo types fail with a cast exception.
 */
package com.jetbrains.rider.editors.sandboxes

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.AbstractSandboxInfo
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import com.jetbrains.rider.completion.ProtocolCompletionContributor
import com.jetbrains.rider.model.SandboxInfo

class SandboxManagerImpl : SandboxManager {
    private val key = Key<SandboxInfo>("SandboxManager.SandboxInfo")
    override fun markAsSandbox(editor: Editor, info: AbstractSandboxInfo) {
        val document = editor.document
        val sandboxInfo = info as SandboxInfo
        markAsSandbox(document, sandboxInfo)
        // With an empty list no filter is installed and any filter already on the editor stays as
        // it is.
        if (sandboxInfo.disableCompletion.isNotEmpty()) {
            // The list is copied once here, and the filter closure keeps using this copy for every
            // later lookup item.
            val disableCompletion = sandboxInfo.disableCompletion.toList()
            editor.putUserData(ProtocolCompletionContributor.passesCustomFilter) { protocolLookupItemBase ->
                isItemNotDisabled(
                    disableCompletion,
                    protocolLookupItemBase
                )
            };
        }
    }

    private companion object {
        private fun isItemNotDisabled(
            disableCompletion: List<Any?>,
            protocolLookupItemBase: ProtocolLookupItemBase
        ): Boolean {
            // For example, if the list holds item type T, every item whose completionItem.itemType
            // equals T is filtered out, and all others pass.
            if (disableCompletion.contains(protocolLookupItemBase.completionItem.itemType)) return false;
            return true;
        }
    }

    override fun markAsSandbox(document: Document, info: AbstractSandboxInfo) {
        document.putUserData(key, info as SandboxInfo)
    }

    /**
     * Returns null for documents that were never marked.
     */
    override fun getSandboxInfo(document: Document): SandboxInfo? {
        return document.getUserData(key)
    }
}
