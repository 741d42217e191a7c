// Stand-in for the host platform's DataManager: the data context of a UI component (the project, the focused editor).
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component
import java.util.WeakHashMap

open class DataManager {
  private val providers = WeakHashMap<Component, (String) -> Any?>()

  /** Lets [component] answer data requests by key name. */
  fun registerDataProvider(component: Component, provider: (String) -> Any?) {
    providers[component] = provider
  }

  fun getDataContext(component: Component?): DataContext {
    val provider = component?.let { providers[it] }
    return object : DataContext {
      override fun getData(dataId: String): Any? = provider?.invoke(dataId)
    }
  }

  companion object {
    private val instance = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = instance
  }
}
