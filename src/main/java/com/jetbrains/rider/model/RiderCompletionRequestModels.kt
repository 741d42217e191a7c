package com.jetbrains.rider.model

import com.jetbrains.rd.ide.model.CompletionTriggerParameters
import com.jetbrains.rd.ide.model.ItemCompletionData
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPrefixRange
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.TextControlId

/** Holds the text control's completion back until the front end's lookup is ready. */
class RdCompletionHoldingRequest(override val textControlId: TextControlId) : RdRequest()

/** Asks whether the backend's completion session serves the lookup [lookupSessionId]. */
class RdSessionAvailabilityRequest(override val textControlId: TextControlId, override val lookupSessionId: Int) : RdRequest()

/** Starts a completion session for the lookup [lookupSessionId]. */
class RdCompletionTriggeringRequest(override val textControlId: TextControlId, override val lookupSessionId: Int, val parameters: CompletionTriggerParameters) : RdRequest()

/** Ends the text control's completion session. */
class RdCompletionTerminationRequest(override val textControlId: TextControlId) : RdRequest()

/** The item chosen in the lookup [lookupSessionId], with the front end's own insertion of it as [patch]. */
class RdItemCompletionRequest(override val textControlId: TextControlId, val data: ItemCompletionData, override val lookupSessionId: Int, val patch: RdPatch) : RdRequest()

/** The item chosen with several carets: the carets before the insertion and the prefix each replaced. */
class RdMultiCaretItemCompletionRequest(
  override val textControlId: TextControlId,
  val data: ItemCompletionData,
  override val lookupSessionId: Int,
  val caretState: RdCaretState,
  val prefixRanges: List<RdPrefixRange>,
  val patch: RdPatch
) : RdRequest()

/** The item chosen in a lookup the backend built, null when no focused item was chosen. */
class RdLiveTemplateItemCompletionRequest(val data: ItemCompletionData?, override val textControlId: TextControlId) : RdRequest()

/** The lookup [lookupId] the backend built closed with no item chosen. */
class RdLookupTerminationRequest(val lookupId: Int) : RdRequest()
