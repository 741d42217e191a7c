// Stand-in for the RPC framework's protocol contexts: named keys whose declared values a side keeps.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.ViewableSet
import java.util.concurrent.ConcurrentHashMap

open class RdContext<T : Any>(val key: String, val isHeavy: Boolean, val serializer: IMarshaller<T>) {
  override fun toString() = "RdContext($key)"
}

class ProtocolContexts(initial: List<RdContext<*>>) {
  private val valueSets = ConcurrentHashMap<String, ViewableSet<*>>()

  init {
    initial.forEach { getValueSet(it) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getValueSet(context: RdContext<T>): ViewableSet<T> = valueSets.getOrPut(context.key) { ViewableSet<T>() } as ViewableSet<T>

  val registeredContexts: Set<String> get() = valueSets.keys
}
