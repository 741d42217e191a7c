// Stand-in for the host platform's Settings: the open settings dialog's pages, to find and select one.
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable
import org.jetbrains.concurrency.Promise

abstract class Settings {
  abstract fun find(id: String): Configurable?

  abstract fun select(configurable: Configurable?): Promise<Any?>

  companion object {
    @JvmField val KEY: DataKey<Settings> = DataKey.create("settings.editor")
  }
}
