/*
 * Supplies completion items for a live template variable by asking the backend. When the context's
 * editor has an active template, it sends a snapshot from the builder over a synchronous protocol
 * call. Each returned item is wrapped as a lookup element anchored at the current variable's start
 * offset. If there is no context editor, no template or no current variable range, it returns an
 * empty array.
 */
package com.jetbrains.rider.template

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.template.ExpressionContext
import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.liveTemplateHost
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.services.IdeBackend

@RiderOnly
class LiveTemplateBackendLookupLogic(private val backend: IdeBackend,
                                     private val snapshotBuilder: FrontendLiveTemplateSnapshotBuilder,
                                     private val editor: Editor) {
    fun calculateLookupItems(context: ExpressionContext?): Array<LookupElement> {
        // Start offset of the current template variable, if a template is active in the context's editor
        val startOffset = context?.editor?.let {
            TemplateManagerImpl.getTemplateState(it)?.currentVariableRange?.startOffset
        }

        logger.debug("calculateLookupItems api. Calculated start offset is $startOffset")

        // The null check and the offset use the context's editor, while the snapshot is built from
        // the editor given to the builder.
        if (startOffset != null) {
            val snapshot = snapshotBuilder.build()
            return backend.solution.liveTemplateHost.requestLookupItems.sync(snapshot).items
                .map { FrontendLiveTemplateLookupItem(it.displayName, it.icon, editor, startOffset) }
                .toTypedArray() as Array<LookupElement>
        }
        return emptyArray()
    }

    companion object {
        private val logger = Logger.getInstance(LiveTemplateBackendLookupLogic::class.java)
    }
}
