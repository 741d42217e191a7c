/*
 * Patch-engine handler that only performs the completion-applied step: it logs at debug level,
 * then passes the step and its context to every extension of the completion-applied extension
 * point.
 */
package com.jetbrains.rider.completion.patchEngine.handlers

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RiderCompletionAppliedStep
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler

class RiderBackendCompletionAppliedItemHandler : FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RiderCompletionAppliedStep> {
    override fun perform(item: RiderCompletionAppliedStep, context: FrontendRdPatchHandlerContext) {
        // The logger is looked up on each call instead of being held in a field.
        val LOG = Logger.getInstance(RiderBackendCompletionAppliedItemHandler::class.java)

        LOG.debug("Completion finished")
        IRiderBackendCompletionAppliedHandler.handle(item, context)
    }
}
