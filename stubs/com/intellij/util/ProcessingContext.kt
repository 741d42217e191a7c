// Stand-in for the host platform's ProcessingContext: named values shared by the steps of one matching or completion run.
package com.intellij.util

class ProcessingContext {
  private val values = HashMap<Any, Any?>()

  fun get(key: Any): Any? = values[key]

  fun put(key: Any, value: Any?) {
    values[key] = value
  }
}
