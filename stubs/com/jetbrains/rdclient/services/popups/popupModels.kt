// Stand-in for the front-end client layer's check that a backend popup menu still fits what the front end shows.
package com.jetbrains.rdclient.services.popups

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.popups.IRdPopupMenuModel
import com.jetbrains.rdclient.services.uiContext.UiContextManager

/** Whether the menu is current: the project is open and the timestamps the menu carries still hold. */
fun IRdPopupMenuModel.isCurrent(project: Project): Boolean =
  !project.isDisposed && UiContextManager.getInstance(project).isActualValues(timestamps)
