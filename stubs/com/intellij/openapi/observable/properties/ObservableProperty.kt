// Stand-in for the host platform's observable properties: a value that tells listeners after it changes.
package com.intellij.openapi.observable.properties

interface ObservableProperty<T> {
  fun get(): T
  fun afterChange(listener: (T) -> Unit)
}

interface ObservableMutableProperty<T> : ObservableProperty<T> {
  fun set(value: T)
}

/** A boolean kept atomically; listeners hear each set that changes it. */
class AtomicBooleanProperty(initial: Boolean) : ObservableMutableProperty<Boolean> {
  private val value = java.util.concurrent.atomic.AtomicBoolean(initial)
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<(Boolean) -> Unit>()

  override fun get(): Boolean = value.get()

  override fun set(value: Boolean) {
    if (this.value.getAndSet(value) != value) listeners.forEach { it(value) }
  }

  override fun afterChange(listener: (Boolean) -> Unit) {
    listeners += listener
  }
}
