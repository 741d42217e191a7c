// Stand-in for the host platform's PropertiesComponent: simple named values kept per application or per project.
package com.intellij.ide.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent private constructor() {
  /**
   * These values live only in memory and are gone when the process ends, unlike the platform's
   * PropertiesComponent, which saves them with the application's or project's settings.
   */
  private val values = ConcurrentHashMap<String, String>()

  fun getValue(name: String): String? = values[name]
  fun getValue(name: String, defaultValue: String): String = values[name] ?: defaultValue
  fun setValue(name: String, value: String?) {
    if (value == null) values.remove(name) else values[name] = value
  }
  fun isValueSet(name: String): Boolean = values.containsKey(name)
  fun unsetValue(name: String) { values.remove(name) }

  fun isTrueValue(name: String): Boolean = values[name].toBoolean()
  fun getBoolean(name: String, defaultValue: Boolean = false): Boolean = values[name]?.toBoolean() ?: defaultValue
  fun setValue(name: String, value: Boolean) = setValue(name, value.toString())
  fun getInt(name: String, defaultValue: Int): Int = values[name]?.toIntOrNull() ?: defaultValue
  fun setValue(name: String, value: Int, defaultValue: Int) {
    if (value == defaultValue) values.remove(name) else values[name] = value.toString()
  }

  companion object {
    private val KEY = Key.create<PropertiesComponent>("PropertiesComponent")
    private val appInstance = PropertiesComponent()

    @JvmStatic
    fun getInstance(): PropertiesComponent = appInstance

    @JvmStatic
    fun getInstance(project: Project): PropertiesComponent = synchronized(project) {
      project.getUserData(KEY) ?: PropertiesComponent().also { project.putUserData(KEY, it) }
    }
  }
}
