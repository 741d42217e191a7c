/*
 * Passes only true values to the downstream collector and drops false ones.
 */
package com.jetbrains.rider.editorActions

import kotlinx.coroutines.flow.FlowCollector

class TrueOnlyCollector<in T : Boolean>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    if (value) {
      downstream.emit(value)
    }
  }
}
