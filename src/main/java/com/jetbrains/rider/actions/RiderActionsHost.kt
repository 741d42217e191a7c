/*
 * Caches action group descriptions that the backend sends, keyed by group id, in an app-level
 * service and binds their default shortcuts to Swing components. The protocol listener fills the
 * map; registerActionShortcutsFor walks a cached group tree recursively and registers each leaf's
 * shortcut on a BackendAction for as long as the given lifetime lasts.
 */
package com.jetbrains.rider.actions

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.model.ActionDescriptionActionGroup
import com.jetbrains.rd.ide.model.ActionDescriptionBaseModel
import com.jetbrains.rd.ide.model.ActionDescriptionModel
import com.jetbrains.rd.ide.model.RiderActionGroupModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.actions.base.BackendAction
import org.jetbrains.annotations.ApiStatus
import javax.swing.JComponent

@Service(Service.Level.APP)
class RiderActionsHost {
  class ProtocolListener : RootExtListener<RiderActionGroupModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: RiderActionGroupModel) {
      // Events whose new value is not an ActionDescriptionBaseModel, such as removals without a
      // value, are ignored; a later value for the same key overwrites the earlier one.
      model.transferredActionGroups.advise(lifetime) { e ->
        (e.newValueOpt as? ActionDescriptionBaseModel)?.let {
          getInstance().putProtocolModel(e.key, it)
        }
      }
    }
  }

  val protocolModels = HashMap<String, ActionDescriptionBaseModel>()

  private fun putProtocolModel(groupId: String, model: ActionDescriptionBaseModel) {
    protocolModels[groupId] = model
  }

  @ApiStatus.Experimental
  internal fun registerActionShortcutsFor(lifetime: Lifetime, groupId: String, owner: JComponent) {
    // Registrations are attached to this disposable, so they end with the lifetime.
    val d = lifetime.createNestedDisposable("$groupId action shortcuts")
    val protocolModel = protocolModels[groupId]
    // An unknown group id registers nothing.
    if (protocolModel != null) {
      registerShortcuts(owner, d, protocolModel)
    }
  }

  companion object {
    fun getInstance() = service<RiderActionsHost>()

    private fun registerShortcuts(owner: JComponent, d: Disposable, m: ActionDescriptionBaseModel) {
      // Groups are walked recursively; model kinds other than a group or a single action are
      // skipped.
      when (m) {
        is ActionDescriptionActionGroup -> {
          for (subItem in m.subItems)
            registerShortcuts(owner, d, subItem)
        }

        is ActionDescriptionModel -> {
          registerShortcut(owner, d, m)
        }
      }
    }

    private fun registerShortcut(owner: JComponent, d: Disposable, m: ActionDescriptionModel) {
      // Actions whose default shortcut text does not convert to a shortcut are skipped.
      val defaultShortcut = m.defaultShortcutText.toIdeaShortcut() ?: return

      // A new BackendAction is made for each leaf, so pressing the shortcut on owner calls the
      // backend action with that id.
      val action = BackendAction(m.actionId)
      action.registerCustomShortcutSet(
        CustomShortcutSet(defaultShortcut),
        owner,
        d)
    }

  }
}
