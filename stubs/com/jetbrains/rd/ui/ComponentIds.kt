// Stand-in for the RPC UI layer's component ids: providers (com.intellij.rdclient.componentIdProvider) make an id the backend can keep for the component of a data context, and owners find the component of an id again.
package com.jetbrains.rd.ui

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.ComponentId
import java.awt.Component

interface ComponentIdProvider<T : ComponentId> {
  /** The id of the component the context is about, or null when this provider does not know it. */
  fun createComponentId(dataContext: DataContext): ComponentId?
}

interface ComponentIdOwner {
  /** The component with this id in the session, or null when this owner does not know the id or the component is gone. */
  fun tryGetComponent(componentId: ComponentId, session: ClientAppSession, parentComponent: Component?): Component?
}

object ComponentIdProviders {
  val EP_NAME = ExtensionPointName<ComponentIdProvider<*>>("com.intellij.rdclient.componentIdProvider")

  /** The first registered provider's id for the context. */
  fun createComponentId(dataContext: DataContext): ComponentId? = EP_NAME.extensionList.firstNotNullOfOrNull { it.createComponentId(dataContext) }

  /** The component the first registered owner finds for the id. */
  fun tryGetComponent(componentId: ComponentId, session: ClientAppSession, parentComponent: Component? = null): Component? =
    EP_NAME.extensionList.filterIsInstance<ComponentIdOwner>().firstNotNullOfOrNull { it.tryGetComponent(componentId, session, parentComponent) }

  /** The component of [componentId] in the session, null when there is no id or no owner finds it. */
  fun tryGetComponentById(componentId: ComponentId?, session: ClientAppSession): Component? =
    componentId?.let { tryGetComponent(it, session) }
}
