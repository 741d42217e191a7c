// Stand-in for the host platform's IdeDocumentHistory: the commands that moved the user, for back and forward navigation.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class IdeDocumentHistory {
  /** The names of the commands recorded as navigations, oldest first. */
  val navigationCommands = ArrayList<String?>()
  /** The names of the commands that moved the selected editor. */
  val commandsWithMoves = ArrayList<String?>()

  fun includeCurrentCommandAsNavigation() {
    navigationCommands.add(CommandProcessor.getInstance().currentCommandName)
  }

  fun setCurrentCommandHasMoves() {
    commandsWithMoves.add(CommandProcessor.getInstance().currentCommandName)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): IdeDocumentHistory = project.getService(IdeDocumentHistory::class.java)
  }
}
