// Stand-in for the host's Debug Log Settings dialog (action LogDebugConfigure): the categories to log in detail are read
// as a typed line and set in the log-level configuration, which tells its listeners.
package com.intellij.diagnostic.logs

import com.intellij.idea.HostConsole
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class LogDebugConfigureAction : AnAction("Debug Log Settings...") {
  override fun actionPerformed(e: AnActionEvent) {
    val manager = LogLevelConfigurationManager.getInstance()
    val out = HostConsole.output
    out.println("Debug Log Settings: the categories to log in detail, separated by spaces or commas; ':trace' or ':all' after one logs it so " +
                "(now: ${shown(manager.categories)}; an empty line clears them, 'cancel' keeps them)")
    val line = HostConsole.ask("categories> ")?.trim() ?: return
    if (line == "cancel") return
    manager.setCategories(parse(line))
    out.println("Logging in detail: ${shown(manager.categories)}")
  }

  private fun shown(categories: List<LogCategory>) =
    categories.joinToString(" ") { if (it.level == DebugLogLevel.DEBUG) it.category else "${it.category}:${it.level.name.lowercase()}" }.ifEmpty { "none" }

  /** `#a #b:trace`: each word a category, a level after its last ':' when it names one (else the category is logged at debug level). */
  private fun parse(line: String): List<LogCategory> =
    line.split(Regex("[\\s,]+")).filter { it.isNotEmpty() }.map { word ->
      val level = DebugLogLevel.entries.firstOrNull { word.endsWith(":" + it.name, ignoreCase = true) }
      if (level == null) LogCategory(word, DebugLogLevel.DEBUG) else LogCategory(word.dropLast(level.name.length + 1), level)
    }.filter { it.category.isNotEmpty() }.associateBy { it.category }.values.toList()
}
