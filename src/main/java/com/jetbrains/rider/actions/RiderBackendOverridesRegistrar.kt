package com.jetbrains.rider.actions

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.riderAsyncActionModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One logger shared by every file in this package, named after the registrar class.
 */
internal val logger = Logger.getInstance(RiderBackendOverridesRegistrar::class.java)

/**
 * Set to true on the template presentation of a front-end action whose presentation the backend updates.
 */
val REMOTE_UPDATE_KEY: Key<Boolean> = Key.create("rider.action.remote.update")

/**
 * Marks the actions the backend lists as updated by the backend, each time it sends the list.
 */
class RiderBackendOverridesRegistrar : RootExtListener<AsyncActionsModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: AsyncActionsModel) {
    val closure = RiderBackendOverridesRegistrarExtensionCreatedClosure()
    model.riderAsyncActionModel.backendUpdateActionIds.advise(lifetime) { ids ->
      lifetime.coroutineScope.launch(Dispatchers.EDT) { closure(ids) }
    }
  }
}
