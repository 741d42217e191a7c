package com.jetbrains.rider.requests

import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import kotlinx.coroutines.flow.MutableStateFlow

// Mirrors the auto-recover registry flag into the state flow the activity collects.
internal class AutoRecoveringActivityExecuteClosure2x1(private val state: MutableStateFlow<Boolean>) : RegistryValueListener {
  override fun afterValueChanged(value: RegistryValue) {
    state.value = value.asBoolean()
  }
}
