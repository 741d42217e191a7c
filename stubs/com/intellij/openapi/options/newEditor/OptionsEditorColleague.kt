// Stand-in for the host platform's OptionsEditorColleague: told which page the settings dialog shows.
package com.intellij.openapi.options.newEditor

import com.intellij.openapi.options.Configurable
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise

interface OptionsEditorColleague {
  fun onSelected(configurable: Configurable, oldConfigurable: Configurable?): Promise<Any>

  open class Adapter : OptionsEditorColleague {
    override fun onSelected(configurable: Configurable, oldConfigurable: Configurable?): Promise<Any> = resolvedPromise()
  }
}
