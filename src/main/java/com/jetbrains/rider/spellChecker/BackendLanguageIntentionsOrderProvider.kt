package com.jetbrains.rider.spellChecker

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.DefaultIntentionsOrderProvider
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.IntentionsOrderProvider
import com.intellij.codeInspection.SuppressIntentionActionFromFix

// Sorts the intentions with DefaultIntentionsOrderProvider and puts the
// SuppressIntentionActionFromFix actions after them, in their original order
class BackendLanguageIntentionsOrderProvider : IntentionsOrderProvider {
    override fun getSortedIntentions(
        context: CachedIntentions,
        intentions: List<IntentionActionWithTextCaching>
    ): List<IntentionActionWithTextCaching> {
        val pair = intentions.partition { wrapper ->
            // Make sure we unwrap all delegates until we reach either the final action, or a PriorityAction, and then
            // check the unwrapped action
            val unwrappedAction = wrapper.action.unwrapDelegate()
            // Only suppress actions taken from fixes go to the tail; everything else is sorted
            // normally.
            unwrappedAction is SuppressIntentionActionFromFix
        }
        val unknownOrderIntentions = pair.second
        val orderedIntentions = pair.first

        // The suppress actions are appended after the sorted list and keep their incoming order;
        // they are never passed to the default sorter.
        return DefaultIntentionsOrderProvider().getSortedIntentions(context, unknownOrderIntentions) + orderedIntentions
    }

    // Unwraps delegates until a non-delegate action or a PriorityAction is reached
    private fun IntentionAction.unwrapDelegate(): IntentionAction {
        var action = this
        // Stopping at a PriorityAction keeps a wrapper that carries its own priority from being
        // looked through to the inner action.
        while (action is IntentionActionDelegate && action !is PriorityAction) {
            action = action.delegate
        }

        return action
    }
}
