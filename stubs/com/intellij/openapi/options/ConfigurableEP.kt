// Stand-in for the host platform's ConfigurableEP: a settings part registered by its class (instance) and id; its object made on demand.
package com.intellij.openapi.options

open class ConfigurableEP<T : UnnamedConfigurable> {
  var instance: String? = null
  var id: String? = null

  @Suppress("UNCHECKED_CAST")
  fun createConfigurable(): T? = instance?.let { Class.forName(it).getDeclaredConstructor().newInstance() as T }
}
