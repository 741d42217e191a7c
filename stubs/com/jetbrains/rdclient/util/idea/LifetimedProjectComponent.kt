// Stand-in for the front-end platform's project component base: a part of a project with a lifetime that ends
// when the project closes.
package com.jetbrains.rdclient.util.idea

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class LifetimedProjectComponent(val project: Project) : Disposable {
  private val definition = LifetimeDefinition()
  val componentLifetime: Lifetime get() = definition.lifetime

  init {
    Disposer.register(project, this)
  }

  override fun dispose() = definition.terminate()
}
