/*
 * A custom statistics validation rule that accepts an event field only when its value is one of
 * the completion collector's supported languages, and rejects any other value.
 */
package com.jetbrains.rider.editors.statistic

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule

/** Lets the completion statistics carry only the languages [RiderCompletionStatisticCollector] reports on. */
class ValidationRule : CustomValidationRule() {
  /**
   * The id this rule is looked up by.
   */
  override fun getRuleId(): String = "rider_completion_language"

  /**
   * Any value outside the set is rejected outright rather than left undecided.
   */
  override fun doValidate(data: String, context: EventContext): ValidationResultType =
    if (data in RiderCompletionStatisticCollector.supportedLanguages) ValidationResultType.ACCEPTED else ValidationResultType.REJECTED
}
