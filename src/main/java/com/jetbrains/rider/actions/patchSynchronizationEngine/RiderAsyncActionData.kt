package com.jetbrains.rider.actions.patchSynchronizationEngine

import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.ide.model.ActionCallPolicyBase

/** What a composite action sent to the backend stood for: its actions' policies, which of them the front end enabled, and the component. */
class RiderAsyncActionData(val delegatingActions: List<ActionCallPolicyBase>, val isEnabled: BooleanArray, val componentId: ComponentId?)
