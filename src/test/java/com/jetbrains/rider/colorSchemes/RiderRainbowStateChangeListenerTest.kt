/*
 * Checks that publishing a rainbow-state change on the application bus sends the scheme's rainbow
 * languages to the backend. The project is registered as open so the change can reach its backend.
 */
package com.jetbrains.rider.colorSchemes

import com.intellij.application.options.colors.RainbowStateChangeListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.settings.projectOver
import com.jetbrains.rider.settings.startHost
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Rainbow highlighting turned on for languages in a scheme reaches the backend of each open solution. */
class RiderRainbowStateChangeListenerTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the rainbow languages of a scheme go to the backend`() {
    val launcher = startHost(sandbox)
    // The pair is closed when the block ends, before the host quits.
    ProtocolPair().use { pair ->
      val project = launcher.projectOver(pair.front, sandbox.resolve("App.sln"))
      (ProjectManager.getInstance() as ProjectManagerImpl).add(project)

      ApplicationManager.getApplication().messageBus.syncPublisher(RainbowStateChangeListener.TOPIC)
        .onRainbowStateChanged(EditorColorsManager.getInstance().globalScheme, mutableSetOf("C#", "F#"))
      // The set is insertion-ordered, so the backend receives the languages joined with ", " in
      // the order given.
      awaitTrue("the languages on the backend") { pair.back.settingsModel.rainbowOnLanguages.valueOrNull == "C#, F#" }
    }
    launcher.quit()
  }
}
