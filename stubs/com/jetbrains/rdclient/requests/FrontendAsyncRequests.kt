// Stand-in for the host client's patch-engine requests: what the front end asks the patch engine to do, and how an item is applied.
package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.model.RdPatch

/** How a patch item is applied: done for the first time, redone, merged, or taken back. */
enum class PatchItemOperationType { Perform, Redo, Merge, Rollback, SoftPerform, SoftRedo, SoftRollback }

/** A request of the front end that the patch engine answers with a patch. */
interface FrontendAsyncRequest {
  val patch: RdPatch

  companion object {
    /** A patch of no items. */
    val emptyPatch = RdPatch(emptyList())
  }
}

/** A request whose result the front end applies at once, before the backend answers. */
interface FrontendAsyncRequestWithImmediateResult : FrontendAsyncRequest
