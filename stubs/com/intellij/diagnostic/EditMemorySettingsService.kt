// Stand-in for the host platform's memory settings service: saves a memory option for the next start.
package com.intellij.diagnostic

class EditMemorySettingsService private constructor() {
  fun save(option: VMOptions.MemoryKind, value: Int) = VMOptions.setOption(option, value)

  companion object {
    private val INSTANCE = EditMemorySettingsService()

    @JvmStatic
    fun getInstance(): EditMemorySettingsService = INSTANCE
  }
}
