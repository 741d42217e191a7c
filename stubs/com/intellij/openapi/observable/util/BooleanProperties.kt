// Stand-in for the host platform's helpers over observable properties: the negation of a boolean property.
package com.intellij.openapi.observable.util

import com.intellij.openapi.observable.properties.ObservableProperty

operator fun ObservableProperty<Boolean>.not(): ObservableProperty<Boolean> {
  val source = this
  return object : ObservableProperty<Boolean> {
    override fun get(): Boolean = !source.get()
    override fun afterChange(listener: (Boolean) -> Unit) = source.afterChange { listener(!it) }
  }
}
