// Stand-in for the RPC platform layer's trace-scenario registry: the log categories to trace beside the enabled
// scenarios; synchronizing applies them to the loggers (trace on for the listed ones, back off for dropped ones)
// and sends them to each backend the front end talks to.
package com.jetbrains.rd.platform.diagnostics

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.LogLevel
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.loggers.loggerModel
import com.jetbrains.rdclient.client.getFrontendSessions
import com.jetbrains.rdclient.client.protocol
import java.util.concurrent.CopyOnWriteArraySet

@Service
class LogTraceScenariosRegistry {
  val additionalCategoriesToSend: MutableSet<String> = CopyOnWriteArraySet()

  /** The categories traced since the last synchronization. */
  @Volatile
  var synchronizedCategories: Set<String> = emptySet()
    private set

  fun synchronizeToLogger(force: Boolean) {
    val categories = additionalCategoriesToSend.toSet()
    if (!force && categories == synchronizedCategories) return
    for (dropped in synchronizedCategories - categories) Logger.getInstance(dropped).setLevel(LogLevel.INFO)
    for (category in categories) Logger.getInstance(category).setLevel(LogLevel.TRACE)
    for (session in ApplicationManager.getApplication().getFrontendSessions()) session.protocol.loggerModel.traceCategories.set(categories.sorted())
    synchronizedCategories = categories
  }

  companion object {
    fun getInstance(): LogTraceScenariosRegistry = ApplicationManager.getApplication().getService(LogTraceScenariosRegistry::class.java)

    suspend fun getInstanceAsync(): LogTraceScenariosRegistry = getInstance()
  }
}
