/*
 * Tests ProjectModelEventsService against a back side played through a ProtocolPair. Setup
 * installs a new application and builds a Solution for App.sln. On the back scheduler, it queues
 * handlers that record each addItems, exclude and rename command the solution's project-model
 * tasks receive. The front then stores the solution under key 1, and setup waits until the back
 * side has it before attaching it to the project and getting the service. One test expects flush,
 * with no strategy set, to send the queued commands in their order. The other expects the Manual
 * strategy to hold commands for getCommandsAndClear and to send nothing.
 */
package com.jetbrains.rider.projectView

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.asEndpoint
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.RdAddItemData
import com.jetbrains.rider.model.RdAddItemsCommand
import com.jetbrains.rider.model.RdExcludeItemsCommand
import com.jetbrains.rider.model.RdProjectModelCommand
import com.jetbrains.rider.model.RdRenameItemData
import com.jetbrains.rider.model.RdRenameItemsCommand
import com.jetbrains.rider.model.projectModelTasks
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.nio.file.Path
import java.util.Collections

class ProjectModelEventsServiceTest {
  @TempDir
  lateinit var dir: Path

  private val pair = ProtocolPair()
  /**
   * The handlers add to this list on the back scheduler's thread while the test thread reads it,
   * so it is synchronized.
   */
  private val received = Collections.synchronizedList(mutableListOf<RdProjectModelCommand>())
  private lateinit var service: ProjectModelEventsService

  @BeforeEach
  fun setUp() {
    // Each test gets a new application before the service is looked up.
    ApplicationManager.setApplication(ApplicationImpl(true), Disposer.newDisposable())
    val project = ProjectImpl(dir.resolve("App.sln"))
    val solution = Solution(RdProjectId("p"), RdOpenSolution(SolutionDescriptionFactory.existing(dir.resolve("App.sln").toString(), null)))
    // the backend's side answers the project-model calls of the solution it is given
    pair.back.scheduler.queue {
      pair.back.solutionModel.solutions.advise(pair.lifetime) { event ->
        val tasks = event.newValueOpt?.projectModelTasks ?: return@advise
        // asEndpoint().set installs the handler that answers calls of that task; each handler
        // records the command as it arrives.
        tasks.addItems.asEndpoint().set { command -> received.add(command) }
        tasks.exclude.asEndpoint().set { command -> received.add(command) }
        tasks.rename.asEndpoint().set { command -> received.add(command) }
      }
    }
    // The back side's watcher above reacts to this write from the front.
    pair.front.scheduler.queue { pair.front.solutionModel.solutions[1] = solution }
    // Waits until the solution, with the tasks whose handlers are installed, has reached the back
    // side.
    awaitTrue("the backend has the solution") { pair.back.solutionModel.solutions.isNotEmpty() }
    // The solution is attached to the project under the initializer's key before the service is
    // obtained.
    project.putUserData(SolutionInitializerService.solutionKey, SolutionInitializerService.SolutionKey(solution))
    service = ProjectModelEventsService.getInstance(project)
  }

  @AfterEach
  fun tearDown() = pair.close()

  @Test
  fun `queued commands go to the backend's project-model calls on flush, in order`() {
    val add = RdAddItemsCommand(listOf(RdAddItemData(dir.resolve("New.cs").toString(), 7, null, true)))
    val exclude = RdExcludeItemsCommand(listOf(8))
    val rename = RdRenameItemsCommand(listOf(RdRenameItemData(9, "Other.cs")))
    // The service is used on the AWT event thread, and invokeAndWait returns only after flush has
    // run.
    EventQueue.invokeAndWait {
      service.addCommands(listOf(add, exclude, rename))
      service.flush()
    }
    // The commands arrive in queued order (add, exclude, rename), even though each goes to a
    // different call.
    assertEquals(listOf(add, exclude, rename), received.toList())
  }

  @Test
  fun `under the manual strategy commands wait to be taken, and flush sends none`() {
    val exclude = RdExcludeItemsCommand(listOf(3))
    val taken = mutableListOf<RdProjectModelCommand>()
    EventQueue.invokeAndWait {
      // The strategy is changed before any command is added.
      service.changeStrategy(ProjectModelEventsFlushStrategy.Manual)
      service.addCommands(listOf(exclude))
      service.flush()
      // The second call finds the queue already emptied by the first, so taken ends with exactly
      // one command.
      taken += service.getCommandsAndClear()
      taken += service.getCommandsAndClear()
    }
    assertEquals(listOf(exclude), taken)
    // Nothing reached the back side, even though flush was called.
    assertEquals(emptyList<RdProjectModelCommand>(), received.toList())
  }
}
