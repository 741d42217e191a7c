package com.jetbrains.rider.completion.patchEngine

import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdclient.patches.isPatchEngineEnabled

/** Whether the patch engine completes preemptively: the patch engine is on and preemptive completion is enabled in the registry. */
fun isPreemptiveCompletionEnabled(): Boolean =
  isPatchEngineEnabled() && Registry.`is`("rider.completion.preemptiveness.enabled")
