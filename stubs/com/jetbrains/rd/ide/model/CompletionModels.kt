// Stand-in for the host's protocol models of code completion: the modes and focus kinds the backend reports.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.FrameworkMarshallers

enum class CompletionMode {
  Basic,
  Smart,
  Import;

  companion object {
    val marshaller = FrameworkMarshallers.enum<CompletionMode>()
  }
}

/** How firmly the backend wants the lookup's first item selected. */
enum class FocusBehaviour {
  Hard,
  Soft,
  SoftWhenEmpty;

  companion object {
    val marshaller = FrameworkMarshallers.enum<FocusBehaviour>()
  }
}

/** A patch step of the backend's: the completion the front end asked for has been applied. */
class RiderCompletionAppliedStep : RdPatchItem()
