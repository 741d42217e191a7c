// Stand-in for the host platform's VMOptions: the user's JVM options file (frontend.vmoptions in the
// config folder), where `-Dname=value` lines set properties for the next start.
package com.intellij.diagnostic

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

object VMOptions {
  @JvmStatic
  fun getUserOptionsFile(): Path? = Path.of(PathManager.getConfigPath(), "frontend.vmoptions")

  /** Sets `-D[name]=[value]` in the user's options file, replacing an earlier value. */
  @JvmStatic
  fun setProperty(name: String, value: String?) {
    val file = getUserOptionsFile() ?: return
    val lines = if (Files.exists(file)) Files.readAllLines(file).filterNot { it.startsWith("-D$name=") } else emptyList()
    Files.createDirectories(file.parent)
    Files.write(file, if (value == null) lines else lines + "-D$name=$value")
  }
}
