package com.jetbrains.rider.parameterInfo

import com.intellij.idea.HostConsole
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: the host's ParameterInfo in a C# file shows the backend's signatures of the call at the caret. */
class ParameterInfoFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `parameter info shows the called method's parameters (a method returning an array too) with the one at the caret marked`() {
    val console = ByteArrayOutputStream().also { HostConsole.output = PrintStream(it, true) }
    val (launcher, _) = startOnOneProjectSolution(sandbox, mapOf(
      "App/A.cs" to "class A {\n  int[] Total(int count, decimal price) { return null; }\n  void Main() { Total(3, 2.5m); }\n}\n"))
    try {
      // the caret at the call's second argument
      launcher.runCommand("open App/A.cs:3:26")
      launcher.runCommand("action ParameterInfo")
      awaitTrue("the parameter info") { "Parameter info: int count, <b>decimal price</b>" in console.toString() }
    }
    finally {
      launcher.quit()
      HostConsole.output = System.out
    }
  }
}
