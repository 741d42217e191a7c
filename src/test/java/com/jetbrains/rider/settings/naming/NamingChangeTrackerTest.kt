package com.jetbrains.rider.settings.naming

import com.jetbrains.rider.model.NamingPolicy
import com.jetbrains.rider.model.NamingRule
import com.jetbrains.rider.model.NamingRuleItem
import com.jetbrains.rider.model.NamingStyleKinds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JPanel

/** The naming page keeps the policy editor and the selected rule's policy in step, and not its own echoes. */
class NamingChangeTrackerTest {
  private fun policy(prefix: String) = NamingPolicy(NamingRule(NamingStyleKinds.AaBb, prefix, ""), emptyList(), true)

  @Test
  fun `the selected rule's policy goes to the editor, the editor's changes go back to it, others are left alone`() {
    val tracker = NamingChangeTracker(ViewRefresher(JPanel()))
    val shown = mutableListOf<NamingPolicy?>()
    var inEditor = policy("")
    tracker.updateToPolicyEditor = { shown.add(it); it?.let { p -> inEditor = p } }
    tracker.updateFromPolicyEditor = { inEditor }
    val fields = NamingRuleItem("Fields").apply { policy.set(policy("_")) }
    val types = NamingRuleItem("Types").apply { policy.set(policy("T")) }

    tracker.namingRuleSelectionChanged(fields)
    tracker.namingRuleSelectionChanged(fields)
    assertEquals(listOf(policy("_")), shown)

    inEditor = policy("m_")
    tracker.policyChangedInPolicyEditor()
    assertEquals(policy("m_"), fields.policy.valueOrNull)

    // a change made elsewhere reaches the editor only for the policy it shows
    types.policy.set(policy("I"))
    tracker.policyChangedOutsideThePolicyEditor(types.policy)
    fields.policy.set(policy("s_"))
    tracker.policyChangedOutsideThePolicyEditor(fields.policy)
    assertEquals(listOf(policy("_"), policy("s_")), shown)

    // while changes are ignored, selecting another rule does not load it
    tracker.runWithoutChanges { tracker.namingRuleSelectionChanged(types) }
    assertEquals(2, shown.size)
  }
}
