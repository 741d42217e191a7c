/*
 * Buffers project model commands raised on the dispatch thread and either sends them to the
 * backend on flush or, under the Manual strategy, hands them to a caller through
 * getCommandsAndClear. The command list and the strategy are shared state that decides which of
 * those two paths gets the queued commands.
 */
package com.jetbrains.rider.projectView

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.util.reactive.RdFault
import com.jetbrains.rider.model.RdAddItemsCommand
import com.jetbrains.rider.model.RdExcludeItemsCommand
import com.jetbrains.rider.model.RdProjectModelCommand
import com.jetbrains.rider.model.RdRenameItemsCommand
import com.jetbrains.rider.model.projectModelTasks
import com.jetbrains.rider.util.idea.syncFromBackend

@Service(Service.Level.PROJECT)
class ProjectModelEventsService(private val project: Project) {
    companion object {
        fun getInstance(project: Project): ProjectModelEventsService {
            val manager: ComponentManager = project
            return manager.getService(ProjectModelEventsService::class.java)
                ?: throw IllegalStateException("Service ${ProjectModelEventsService::class.java} not found in container $manager")
        }
        private val logger = Logger.getInstance(ProjectModelEventsService::class.java)
    }

    /**
     * Pending commands, kept without locking; addCommands and flush assert the dispatch thread
     * before touching them.
     */
    private val commands = mutableListOf<RdProjectModelCommand>()

    private var strategy: ProjectModelEventsFlushStrategy = ProjectModelEventsFlushStrategy.Default

    /**
     * Flushes existing commands if any and sets new strategy.
     */
    fun changeStrategy(newStrategy: ProjectModelEventsFlushStrategy) {
        // While the current strategy is Manual this flush returns early, so queued commands carry
        // over into the new strategy.
        flush()
        strategy = newStrategy
    }

    fun addCommands(command: List<RdProjectModelCommand>) {
        application.assertIsDispatchThread()
        commands.addAll(command)
    }

    fun flush() {
        application.assertIsDispatchThread()
        if (strategy == ProjectModelEventsFlushStrategy.Manual) return

        // The loop runs over a copy, and the list is cleared first, so each queued command is sent
        // at most once even when its send fails.
        val commandsSnapshot = commands.toList()
        commands.clear()

        for (command in commandsSnapshot) {
            try {
                // A command of any other RdProjectModelCommand subtype matches no branch and is
                // dropped without being sent.
                when (command) {
                    is RdAddItemsCommand -> project.solution.projectModelTasks.addItems.syncFromBackend(command, project)
                    is RdExcludeItemsCommand -> project.solution.projectModelTasks.exclude.syncFromBackend(command, project)
                    is RdRenameItemsCommand -> project.solution.projectModelTasks.rename.syncFromBackend(command, project)
                }
            } catch (e: RdFault) {
                // A backend fault on one command is logged, and the loop goes on with the
                // remaining commands.
                logger.warn(e)
            }
        }
    }

    /**
     * Takes commands for further processing. Returns an empty list unless the strategy is Manual.
     */
    fun getCommandsAndClear(): List<RdProjectModelCommand>{
        // Outside Manual mode the queue is left intact for flush to send.
        if (strategy != ProjectModelEventsFlushStrategy.Manual) return emptyList()

        val commandsSnapshot = commands.toList()
        commands.clear()

        return commandsSnapshot
    }
}
