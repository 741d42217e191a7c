// Stand-in for the host platform's custom validation rule of statistics event values: accepts or rejects a value of a field.
package com.intellij.internal.statistic.eventLog.validator.rules.impl

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext

abstract class CustomValidationRule {
  abstract fun getRuleId(): String

  fun acceptRuleId(ruleId: String?): Boolean = getRuleId() == ruleId

  abstract fun doValidate(data: String, context: EventContext): ValidationResultType

  /** Validates [data]; an empty value is always accepted, as the host does. */
  fun validate(data: String, context: EventContext): ValidationResultType =
    if (data.isEmpty()) ValidationResultType.ACCEPTED else doValidate(data, context)
}
