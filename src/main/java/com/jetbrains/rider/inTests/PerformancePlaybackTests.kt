/*
 * Exposes test-mode flags read from JVM system properties through Boolean.getBoolean, so a flag is
 * true only when its property is set to "true", ignoring case.
 */
package com.jetbrains.rider.inTests

import com.intellij.openapi.application.Application
import org.jetbrains.annotations.ApiStatus

@Deprecated("Use overload without application", ReplaceWith("applicationIsPlayBackTestMode"))
val Application.isPlayBackTestMode : Boolean
  @ApiStatus.ScheduledForRemoval
  get() = applicationIsPlayBackTestMode

/**
 * Lazy, so the property is read once on first access, and later changes to it during the run are
 * not seen.
 */
val applicationIsPlayBackTestMode : Boolean by lazy { readIsPlayBackProperty() }

val applicationIsPerforatorTestMode : Boolean by lazy { readIsPerforatorProperty() }

val applicationIsIntegrationTestMode : Boolean by lazy { readIsIntegrationTestProperty() }

/**
 * True for playback runs that are not perforator runs; recomputed on each access from the two
 * cached flags.
 */
val applicationIsSimplePlayBackTestMode : Boolean
  get() = applicationIsPlayBackTestMode && !applicationIsPerforatorTestMode

private fun readIsPlayBackProperty(): Boolean {
  return java.lang.Boolean.getBoolean("idea.is.playback")
}

private fun readIsPerforatorProperty(): Boolean {
  return java.lang.Boolean.getBoolean("idea.is.perforator")
}

private fun readIsIntegrationTestProperty(): Boolean {
  return java.lang.Boolean.getBoolean("idea.is.integration.test")
}
