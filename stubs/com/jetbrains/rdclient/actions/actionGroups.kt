// Stand-in for the RPC client layer's helpers that put registered actions into registered groups by id.
package com.jetbrains.rdclient.actions

import com.intellij.openapi.actionSystem.ActionRuntimeRegistrar

/** Adds the action registered as [actionId] to the group registered as [groupId]; false when either is missing. */
fun addActionToGroup(groupId: String, actionId: String, registrar: ActionRuntimeRegistrar): Boolean {
  val group = registrar.getActionOrStub(groupId) ?: return false
  val action = registrar.getActionOrStub(actionId) ?: return false
  registrar.addToGroup(group, action)
  return true
}

/** Removes the action registered as [actionId] from the group registered as [groupId]. */
fun removeActionFromGroup(groupId: String, actionId: String, registrar: ActionRuntimeRegistrar): Boolean {
  val group = registrar.getActionOrStub(groupId) ?: return false
  val action = registrar.getActionOrStub(actionId) ?: return false
  registrar.removeFromGroup(group, action)
  return true
}
