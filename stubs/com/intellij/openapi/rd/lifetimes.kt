// Stand-in for the host platform's bridges between disposables and the RPC framework's lifetimes.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A disposable disposed when this lifetime ends (at once when it has ended already). */
fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable {
  val disposable = Disposer.newDisposable(debugName)
  if (!onTerminationIfAlive { Disposer.dispose(disposable) }) Disposer.dispose(disposable)
  return disposable
}

/** A lifetime that ends when this disposable is disposed. */
fun Disposable.createLifetime(): Lifetime {
  val definition = LifetimeDefinition()
  Disposer.register(this) { definition.terminate() }
  return definition.lifetime
}

/** A lifetime definition that is terminated when this disposable is disposed, or earlier by its owner. */
fun Disposable.defineNestedLifetime(): LifetimeDefinition {
  val definition = LifetimeDefinition()
  val disposable = Disposable { definition.terminate() }
  Disposer.register(this, disposable)
  definition.lifetime.onTermination { Disposer.dispose(disposable) }
  return definition
}

/** Runs [action] with a lifetime of this disposable, unless it is disposed already. */
fun Disposable.doIfAlive(action: (Lifetime) -> Unit) {
  if (Disposer.isDisposed(this)) return
  action(createLifetime())
}
