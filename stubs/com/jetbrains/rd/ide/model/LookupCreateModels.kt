// Stand-in for the host's protocol models of a lookup the backend builds: the patch step asking for it and how focused it opens.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.FrameworkMarshallers

/** How firmly a lookup the backend asks for takes the keyboard. */
enum class FocusDegreeModel {
  FOCUSED,
  SEMI_FOCUSED,
  UNFOCUSED;

  companion object {
    val marshaller = FrameworkMarshallers.enum<FocusDegreeModel>()
  }
}

/** A patch step of the backend's: show the lookup [lookupId] of [items] in the editor [editorId]. */
class RiderLookupCreateStep(val lookupId: Int, val editorId: TextControlId, val items: List<CompletionItem>, val focusDegree: FocusDegreeModel) : RdPatchItem()
