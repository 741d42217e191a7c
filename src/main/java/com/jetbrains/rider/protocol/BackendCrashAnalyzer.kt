package com.jetbrains.rider.protocol

/**
 * Recognizes why the backend failed (registered under com.intellij.rider.backendCrashAnalyser); the
 * critical-failure dialog shows the reasons it returns instead of the generic text.
 */
interface BackendCrashAnalyzer {
  /** A reason to show the user, or null when this analyzer does not recognize the failure. */
  fun tryGetFailReason(): String?
}
