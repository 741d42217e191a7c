/*
 * Declares an extension point for reacting to a completion-applied step; the companion's handle
 * passes one step and its context to every registered extension in turn.
 */
package com.jetbrains.rider.completion.patchEngine.handlers

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RiderCompletionAppliedStep
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext

interface IRiderBackendCompletionAppliedHandler {
    fun handle(item: RiderCompletionAppliedStep, context: FrontendRdPatchHandlerContext)

    companion object {
        private val EP_NAME = ExtensionPointName<IRiderBackendCompletionAppliedHandler>(
            "com.intellij.rider.backendCompletionAppliedHandler")

        fun handle(item: RiderCompletionAppliedStep, context: FrontendRdPatchHandlerContext) {
            // forEachExtensionSafe logs an exception from one extension and goes on to the rest,
            // so one failing handler does not block the others.
            EP_NAME.forEachExtensionSafe { it.handle(item, context) }
        }
    }
}
