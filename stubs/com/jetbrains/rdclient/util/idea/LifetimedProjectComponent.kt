// Stand-in for the host client's LifetimedProjectComponent: a project service with a lifetime that ends when it is disposed.
package com.jetbrains.rdclient.util.idea

import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.idea.LifetimedService

abstract class LifetimedProjectComponent(val project: Project) : LifetimedService() {
  val componentLifetime get() = serviceLifetime
}
