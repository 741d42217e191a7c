// Stand-in for the host platform's InvokeAfterUpdateMode: how an action waiting for the change lists' update is shown.
package com.intellij.openapi.vcs.changes

enum class InvokeAfterUpdateMode { SILENT, SILENT_CALLBACK_POOLED, SYNCHRONOUS_CANCELLABLE, SYNCHRONOUS_NOT_CANCELLABLE, BACKGROUND_CANCELLABLE, BACKGROUND_NOT_CANCELLABLE }
