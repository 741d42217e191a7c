// Stand-in for the front-end platform's project component base: a part of a project with a lifetime that ends
// when the project closes.
package com.jetbrains.rdclient.util.idea

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.platform.util.idea.LifetimedService

abstract class LifetimedProjectComponent(val project: Project) : LifetimedService() {
  val componentLifetime get() = serviceLifetime

  init {
    Disposer.register(project, this)
  }
}
