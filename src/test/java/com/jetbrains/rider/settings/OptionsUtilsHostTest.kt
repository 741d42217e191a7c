package com.jetbrains.rider.settings

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.optionsUtils
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.ProtocolKeys
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Path

class OptionsUtilsHostTest {
  @TempDir
  lateinit var sandbox: Path

  private class Host(override val protocol: IProtocol, project: Project) : IProtocolHost {
    override val id = "test"
    override val project: IPropertyView<Project?> = Property(project)
    override val projectFlow: StateFlow<Project?> = MutableStateFlow(project)
    override val lifetime: Lifetime = Lifetime.Eternal
  }

  @Test
  fun `the backend opens a settings page by its id`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    HostConsole.input = BufferedReader(StringReader("cancel\n"))
    // "update" starts no backend process: the test's protocol pair plays the backend.
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(listOf("update"))
    assertTrue(ShowSettingsUtil.getInstance() is RiderShowSettingsUtilImpl)
    ProtocolPair().use { pair ->
      val project = ProjectImpl(sandbox.resolve("App.sln"))
      Disposer.register(launcher.application, project)
      project.putUserData(ProtocolKeys.protocolHostKey, Host(pair.front, project))
      launcher.descriptor.registerProjectParts(project)
      launcher.descriptor.createProjectComponents(project)

      pair.back.scheduler.queue { pair.back.optionsUtils.openPage.fire("editor.preferences.folding") }
      awaitTrue("the page shown and closed") { out.toString().contains("ok, cancel or <number> [value]: ") }
      val text = out.toString()
      assertTrue(text.contains("[Code Folding]"), text)
      assertTrue(text.contains(".NET languages"), text)
    }
    launcher.quit()
  }
}
