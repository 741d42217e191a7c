package com.jetbrains.rider.solutionAnalysis

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule

/**
 * Lets the solution-wide analysis statistics carry file extensions only (a few letters, digits and
 * signs, like "cs" or "g.cs"), never a name or a path.
 */
class ValidationRule : CustomValidationRule() {
  override fun getRuleId(): String = "rider_swea_file_extension"

  override fun doValidate(data: String, context: EventContext): ValidationResultType =
    if (data.length <= 16 && data.all { it.isLetterOrDigit() || it in "._+-" }) ValidationResultType.ACCEPTED else ValidationResultType.REJECTED
}
