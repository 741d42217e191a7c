package com.jetbrains.rider.diagnostics

import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfiler.SnapshotKind
import com.jetbrains.rider.settings.RdClientDotnetBundle

/** Profiles the backend with sampling. */
class StartSamplingProfilingAction : StartProfilingAction(SnapshotKind.Sampling, { RdClientDotnetBundle.message("action.StartSamplingProfilingAction.text") })

/** Profiles the backend with a timeline. */
class StartTimelineProfilingAction : StartProfilingAction(SnapshotKind.Timeline, { RdClientDotnetBundle.message("action.StartTimelineProfilingAction.text") })

/** Takes a memory snapshot of the backend. */
class StartMemoryProfilingAction : StartProfilingAction(SnapshotKind.Memory, { RdClientDotnetBundle.message("action.StartMemoryProfilingAction.text") })
