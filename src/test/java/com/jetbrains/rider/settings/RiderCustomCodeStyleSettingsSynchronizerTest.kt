/*
 * Turns on scheme support and puts three keys into the project's custom code style data, then
 * sends a settings-changed notice. Only the C# formatting key is expected in the backend's
 * low-priority storage; the environment key and the C++ code style key must stay out. Removing
 * that key and notifying again must also remove it on the backend.
 */
package com.jetbrains.rider.settings

import com.intellij.application.options.CodeStyle
import com.intellij.psi.codeStyle.CodeStyleSettingsManager
import com.jetbrains.rd.ide.model.BooleanValue
import com.jetbrains.rd.ide.model.IntegerValue
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class RiderCustomCodeStyleSettingsSynchronizerTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `code style values of the scheme go to the backend's low-priority storage, other keys stay`() {
    val launcher = startHost(sandbox)
    // Set before the project is opened over the front protocol.
    OptionsUtilsHost.allowSchemeSupport = true
    ProtocolPair().use { pair ->
      val project = launcher.projectOver(pair.front, sandbox.resolve("App.sln"))
      val backend = pair.back.settingsModel.lowPriorityProtocolStorage
      // Reading the front's settings model creates that extension on the front side before any
      // change is sent.
      pair.front.settingsModel
      val data = CodeStyle.getSettings(project).getCustomSettings(RiderCustomCodeStyleSettings::class.java).data
      val indent = key("/Default/CodeStyle/CodeFormatting/CSharpFormat/INDENT_SIZE")
      data[indent] = IntegerValue(2)
      data[key("/Default/Environment/Other")] = BooleanValue(true)
      data[key("/Default/CodeStyle/CppSortIncludes/Order")] = IntegerValue(1)

      // The map was edited directly above, and this notice is what the test relies on to send the
      // values.
      CodeStyleSettingsManager.getInstance(project).notifyCodeStyleSettingsChanged()
      awaitTrue("the code style value on the backend") { backend[indent] == IntegerValue(2) }
      // Checked only after the wait, so the sync that carried INDENT_SIZE has already run.
      assertFalse(backend.containsKey(key("/Default/Environment/Other")))
      assertFalse(backend.containsKey(key("/Default/CodeStyle/CppSortIncludes/Order")))

      data.remove(indent)
      CodeStyleSettingsManager.getInstance(project).notifyCodeStyleSettingsChanged()
      // The key must disappear from the backend, not merely keep its old value.
      awaitTrue("the value removed on the backend") { !backend.containsKey(indent) }
    }
    launcher.quit()
  }
}
