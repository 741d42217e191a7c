// Stand-in for the host client's handler of one kind of patch item that is only performed (never undone or rebased by the handler).
package com.jetbrains.rdclient.engine.handlers

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion

interface FrontendRdPatchItemPerformOnlyHandler<V : RdPatchItemVersion, T : RdPatchItem> {
  fun perform(item: T, context: FrontendRdPatchHandlerContext)

  companion object {
    /** The handlers registered in descriptors; each performs the items of the type its second type argument names. */
    val EP_NAME = ExtensionPointName<FrontendRdPatchItemPerformOnlyHandler<*, *>>("com.intellij.rdclient.patchItemHandler")
  }
}
