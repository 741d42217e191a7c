// Stand-in for the host platform's SimpleDataContext: a data context of given values.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey

/**
 * Answers from its own values, a null value included, before asking the parent.
 */
class SimpleDataContext private constructor(private val values: Map<String, Any?>, private val parent: DataContext?) : DataContext {
  override fun getData(dataId: String): Any? = if (dataId in values) values[dataId] else parent?.getData(dataId)

  class Builder internal constructor(private val parent: DataContext?) {
    private val values = HashMap<String, Any?>()
    fun <T> add(key: DataKey<T>, value: T?): Builder = apply { values[key.name] = value }
    fun build(): DataContext = SimpleDataContext(values, parent)
  }

  companion object {
    @JvmStatic fun builder(): Builder = Builder(null)
    @JvmStatic fun builder(parent: DataContext?): Builder = Builder(parent)
  }
}
