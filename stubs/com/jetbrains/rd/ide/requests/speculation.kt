// Stand-in for the RPC platform's comparison of a patch the front end made ahead with the backend's.
package com.jetbrains.rd.ide.requests

import com.jetbrains.rd.ide.model.RdPatch

enum class SpeculativelyEqualsResult { Equal, NotEqual }

/**
 * Whether the backend did what the front end did ahead: it sent no patch of its own, or the same changes; unless
 * [strict], an empty backend patch counts as agreeing too.
 */
fun speculativelyEquals(speculatedPatch: RdPatch, backendPatch: RdPatch?, strict: Boolean): SpeculativelyEqualsResult = when {
  backendPatch == null || backendPatch.changes == speculatedPatch.changes -> SpeculativelyEqualsResult.Equal
  !strict && backendPatch.changes.isEmpty() -> SpeculativelyEqualsResult.Equal
  else -> SpeculativelyEqualsResult.NotEqual
}
