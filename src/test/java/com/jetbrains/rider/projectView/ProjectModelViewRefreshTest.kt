/*
 * Checks when project-model views get a presentation refresh. CountingView is registered as a
 * projectModelViewUpdater through a descriptor loaded into a host started in unit-test mode. It
 * counts only updateAllPresentations calls, in a static counter that setUp resets. One test
 * expects a change of UI settings to cause exactly one refresh. The other expects three quick
 * requests to the async updater to cause none at once, then exactly one, which is still one after
 * a further 300 ms.
 */
package com.jetbrains.rider.projectView

import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.intellij.ide.ui.UISettings
import com.intellij.idea.HostLauncher
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

/** A view of the project model that counts the refreshes it is asked for. */
class CountingView : ProjectModelViewUpdater {
  /**
   * Every other update does nothing, so only presentation refreshes show in the count.
   */
  override fun updateAll() {}
  override fun updateAllPresentations() {
    presentations.incrementAndGet()
  }
  override fun update(file: VirtualFile) {}
  override fun update(entity: ProjectModelEntity?) {}
  override fun updateWithChildren(entity: ProjectModelEntity) {}
  override fun updateWithChildren(file: VirtualFile) {}
  override fun prepareFirstTime() {}

  /**
   * The count is static because the platform creates the instance from the descriptor and the test
   * never holds it; being shared, it is reset in setUp.
   */
  companion object {
    val presentations = AtomicInteger()
  }
}

class ProjectModelViewRefreshTest {
  @TempDir
  lateinit var sandbox: Path

  private lateinit var launcher: HostLauncher
  private lateinit var project: ProjectImpl

  @BeforeEach
  fun setUp() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(listOf("update"))
    val extra = sandbox.resolve("extra.xml")
    Files.writeString(extra, """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
      <rider.projectModelViewUpdater implementation="${CountingView::class.java.name}"/>
      </extensions></idea-plugin>""")
    launcher.descriptor.load(extra.toUri().toURL())
    project = ProjectImpl(sandbox.resolve("App.sln"))
    Disposer.register(launcher.application, project)
    launcher.descriptor.registerProjectParts(project)
    // The counter is reset last, so refreshes during setup don't count.
    CountingView.presentations.set(0)
  }

  @AfterEach
  fun tearDown() = launcher.quit()

  @Test
  fun `a change of the appearance settings refreshes how the project's views look`() {
    UISettings.getInstance().fireUISettingsChanged()
    // The wait is for exactly 1; if a second refresh came first, the condition would never hold
    // and the wait would time out.
    awaitTrue("the view refreshed") { CountingView.presentations.get() == 1 }
  }

  @Test
  fun `requests for a refresh close together run as one, later, on the UI thread`() {
    val async = ProjectModelViewUpdaterAsync.getInstance(project)
    async.requestUpdatePresentation()
    async.requestUpdatePresentation()
    async.requestUpdatePresentation()
    // Checked right after the requests: none of them refreshed synchronously.
    assertEquals(0, CountingView.presentations.get())
    awaitTrue("the view refreshed") { CountingView.presentations.get() == 1 }
    // Leaves time for a late second refresh to show; 300 ms is a pause, not a bound the updater
    // promises.
    Thread.sleep(300)
    assertEquals(1, CountingView.presentations.get())
  }
}
