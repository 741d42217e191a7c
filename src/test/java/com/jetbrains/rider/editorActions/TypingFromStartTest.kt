package com.jetbrains.rider.editorActions

import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: keys typed in an open C# file go to the backend in typing sessions, whose result the editor shows. */
class TypingFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `an opened parenthesis is closed by the backend and its closing half typed over`() {
    val out = ByteArrayOutputStream()
    val (launcher, _) = startOnOneProjectSolution(sandbox, mapOf("App/A.cs" to "class A\n{\n    \n}\n"), PrintStream(out, true))
    try {
      launcher.runCommand("open App/A.cs:3:5")
      launcher.runCommand("type Run(")
      awaitTrue("the backend's closing parenthesis") { out.reset(); launcher.runCommand("editor"); out.toString().startsWith("class A\n{\n    Run()\n}\n") }
      // the caret is between the two: what is typed next goes there, the closing one typed over
      launcher.runCommand("type 1);")
      awaitTrue("the keys after it") { out.reset(); launcher.runCommand("editor"); out.toString().startsWith("class A\n{\n    Run(1);\n}\n") }
      val backendLog = sandbox.resolve("log").toFile().listFiles { f -> f.name.startsWith("backend") && f.name.endsWith("-out.log") }!!
      assert(backendLog.any { "typed '(' in" in it.readText() })
    }
    finally {
      launcher.quit()
    }
  }
}
