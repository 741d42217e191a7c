// Stand-in for the RPC platform's comparison of a patch the front end made ahead with the backend's.
package com.jetbrains.rd.ide.requests

import com.jetbrains.rd.ide.model.RdPatch

enum class SpeculativelyEqualsResult { Equal, NotEqual }

/**
 * Whether the backend did what the front end did ahead: it sent no patch of its own, or the same changes and no item
 * left at a version of its own (a text or caret it made); unless [strict], an empty backend patch counts as agreeing too.
 */
fun speculativelyEquals(speculatedPatch: RdPatch, backendPatch: RdPatch?, strict: Boolean): SpeculativelyEqualsResult = when {
  backendPatch == null || backendPatch.changes == speculatedPatch.changes && backendPatch.updatedItemVersions.isEmpty() -> SpeculativelyEqualsResult.Equal
  !strict && backendPatch.changes.isEmpty() && backendPatch.updatedItemVersions.isEmpty() -> SpeculativelyEqualsResult.Equal
  else -> SpeculativelyEqualsResult.NotEqual
}
