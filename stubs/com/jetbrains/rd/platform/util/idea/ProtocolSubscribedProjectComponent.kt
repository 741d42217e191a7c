// Stand-in for the RPC platform layer's project component base: a component created when a project opens,
// whose lifetime (for protocol subscriptions) ends with the project.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class ProtocolSubscribedProjectComponent(val project: Project) : Disposable {
  private val definition = LifetimeDefinition()
  val projectComponentLifetime: Lifetime get() = definition.lifetime

  init {
    Disposer.register(project, this)
  }

  override fun dispose() = definition.terminate()
}
