// Stand-in for the host platform's ActionRuleValidator: accepts an action id in statistics events when the action is registered.
package com.intellij.internal.statistic.collectors.fus.actions.persistence

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule
import com.intellij.openapi.actionSystem.ActionManager

class ActionRuleValidator : CustomValidationRule() {
  override fun getRuleId(): String = "action"

  override fun doValidate(data: String, context: EventContext): ValidationResultType =
    if (ActionManager.getInstance().getAction(data) != null) ValidationResultType.ACCEPTED else ValidationResultType.REJECTED
}
