// Stand-in for the host platform's log-level configuration: the categories a user asked to log in detail; a change
// sets the loggers' levels and is told to the Listener topic.
package com.intellij.diagnostic.logs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.LogLevel
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.messages.Topic

enum class DebugLogLevel { DEBUG, TRACE, ALL }

data class LogCategory(val category: String, val level: DebugLogLevel)

/**
 * Unlike the platform's class, which keeps the categories as persisted component state, this stub
 * holds them only in memory, so they are lost when the process ends.
 */
@Service
class LogLevelConfigurationManager {
  @Volatile
  var categories: List<LogCategory> = emptyList()
    private set

  fun setCategories(categories: List<LogCategory>) {
    val previous = this.categories
    this.categories = categories.toList()
    for (old in previous) if (categories.none { it.category == old.category }) Logger.getInstance(old.category).setLevel(LogLevel.INFO)
    for (category in categories) {
      Logger.getInstance(category.category).setLevel(if (category.level == DebugLogLevel.DEBUG) LogLevel.DEBUG else LogLevel.TRACE)
    }
    ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).onCategoriesChanged()
  }

  fun addCategories(categories: List<LogCategory>) =
    setCategories(this.categories.filter { old -> categories.none { it.category == old.category } } + categories)

  interface Listener {
    fun onCategoriesChanged()
  }

  companion object {
    @JvmField
    val TOPIC: Topic<Listener> = Topic(Listener::class.java)

    @JvmStatic
    fun getInstance(): LogLevelConfigurationManager = ApplicationManager.getApplication().getService(LogLevelConfigurationManager::class.java)
  }
}
