/*
 * Adds named presets to ExpressionEvaluationMode's companion, each an EnumSet of allowed modes:
 * none, properties only, or unknown side effects plus properties.
 */
package com.jetbrains.rider.debugger.util

import com.jetbrains.rider.model.ExpressionEvaluationMode
import java.util.EnumSet

/**
 * Built from an empty set, so it permits none of the modes.
 */
val ExpressionEvaluationMode.Companion.NoSideEffects: EnumSet<ExpressionEvaluationMode>
  get() {
    return enumSetOf(emptySet())
  }

val ExpressionEvaluationMode.Companion.OnlyPropertiesAllowed: EnumSet<ExpressionEvaluationMode>
  get() {
    return enumSetOf(setOf(ExpressionEvaluationMode.Properties))
  }

val ExpressionEvaluationMode.Companion.AllSideEffects: EnumSet<ExpressionEvaluationMode>
  get() {
    return enumSetOf(setOf(
      ExpressionEvaluationMode.UnknownSideEffects,
      ExpressionEvaluationMode.Properties
    ))
  }
