// Stand-in for the RPC platform layer's protocol extension listeners: the plug-in descriptor registers them
// (com.intellij.rdclient.rootExtListener, com.intellij.rdclient.solutionExtListener); each is told when the
// model of its type argument is bound on a client session's protocol (root models) or on its solution.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.util.lifetime.Lifetime

interface RootExtListener<T : RdExtBase> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: T)

  companion object {
    val EP_NAME = ExtensionPointName<RootExtListener<*>>("com.intellij.rdclient.rootExtListener")
  }
}

interface SolutionExtListener<T : RdExtBase> {
  fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: T)

  companion object {
    val EP_NAME = ExtensionPointName<SolutionExtListener<*>>("com.intellij.rdclient.solutionExtListener")
  }
}
