// Stand-in for the RPC framework's suspending waits on reactive properties.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IPropertyView
import kotlinx.coroutines.CompletableDeferred

/** Suspends until the property is true (returns at once when it already is). */
suspend fun IPropertyView<Boolean>.nextTrueValue() {
  if (value) return
  val definition = LifetimeDefinition()
  val done = CompletableDeferred<Unit>()
  try {
    advise(definition) { if (it) done.complete(Unit) }
    done.await()
  }
  finally {
    definition.terminate()
  }
}
