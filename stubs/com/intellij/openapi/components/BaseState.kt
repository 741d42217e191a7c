// Stand-in for the host platform's BaseState: a settings bean whose properties are declared with defaults.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  private class Stored<T>(var value: T) : ReadWriteProperty<BaseState, T> {
    override fun getValue(thisRef: BaseState, property: KProperty<*>) = value
    /**
     * Only stores the value; the platform's BaseState also bumps its modification count when a
     * value changes.
     */
    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      this.value = value
    }
  }

  protected fun property(defaultValue: Boolean): ReadWriteProperty<BaseState, Boolean> = Stored(defaultValue)
  protected fun property(defaultValue: Int): ReadWriteProperty<BaseState, Int> = Stored(defaultValue)
  protected fun <T : Enum<*>> enum(defaultValue: T): ReadWriteProperty<BaseState, T> = Stored(defaultValue)
}
