/*
 * Keeps the rule-item list, the policy editor and the reactive policy properties in step, so that
 * each change flows one way at a time. Selecting a rule item makes its policy current. Outside
 * changes to that policy refill the editor, and changes made in the editor are written back to it.
 * The editor must assign the three lateinit callbacks before any entry point runs.
 */
package com.jetbrains.rider.settings.naming

import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rider.model.NamingPolicy
import com.jetbrains.rider.model.NamingRuleItem
import com.jetbrains.rider.model.NamingStyleKinds

class NamingChangeTracker(val viewRefresher: ViewRefresher) {
  /**
   * This is a depth counter, not a flag, so nested runWithoutChanges calls unwind correctly: two
   * levels go 1, 2, 1, 0, and changes are ignored until the outermost call ends.
   */
  private var myIgnoreChanges = 0
  private var myCurrentPolicy: IOptProperty<NamingPolicy>? = null

  // Property operations
  lateinit var updateToPolicyEditor: (NamingPolicy?) -> Unit
  lateinit var updateFromPolicyEditor: () -> NamingPolicy
  lateinit var updateFromRuleEditor: (String, String, NamingStyleKinds) -> Unit

  fun isIgnored() = myIgnoreChanges > 0

  fun runWithoutChanges(action: () -> Unit) {
    try {
      myIgnoreChanges++
      action()
    } finally {
      myIgnoreChanges--
    }
  }

  fun updateUI() {
    viewRefresher.refresh()
  }

  fun hasPolicyInEditor() = myCurrentPolicy != null

  fun policyChangedOutsideThePolicyEditor(changedPolicy: IOptProperty<NamingPolicy>) {
    if (isIgnored()) return
    if (myCurrentPolicy != null && myCurrentPolicy == changedPolicy) {
      runWithoutChanges {
        updateEditorFromPolicy(changedPolicy)
      }
    }
  }

  fun namingRuleSelectionChanged(namingRuleItem: NamingRuleItem) {
    if (isIgnored()) return
    val policy = namingRuleItem.policy
    if (myCurrentPolicy == null || myCurrentPolicy != policy) {
      runWithoutChanges {
        selectPolicy(policy)
      }
    }
  }

  fun policyChangedInPolicyEditor() {
    if (isIgnored()) return
    runWithoutChanges {
      pushPolicyFromEditor()
    }
  }

  companion object {

    private fun NamingChangeTracker.updateEditorFromPolicy(property: IOptProperty<NamingPolicy>) {
      updateToPolicyEditor(property.valueOrNull)
      updateUI()
    }

    private fun NamingChangeTracker.selectPolicy(policyItem: IOptProperty<NamingPolicy>) {
      myCurrentPolicy = policyItem
      updateToPolicyEditor(policyItem.valueOrNull)
      updateUI()
    }

    private fun NamingChangeTracker.pushPolicyFromEditor() {
      // With no current policy, the safe call skips the argument as well, so the editor is not
      // read at all and only the view is refreshed.
      myCurrentPolicy?.set(updateFromPolicyEditor())
      updateUI()
    }
  }
}
