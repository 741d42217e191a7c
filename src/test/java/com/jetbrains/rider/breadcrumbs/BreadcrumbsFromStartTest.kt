package com.jetbrains.rider.breadcrumbs

import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: the editor's breadcrumbs at the caret of a C# file come from the backend through the registered collector. */
class BreadcrumbsFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `the breadcrumbs at the caret are the namespace, type and method around it`() {
    val out = ByteArrayOutputStream()
    val (launcher, _) = startOnOneProjectSolution(sandbox, mapOf(
      "App/Order.cs" to "namespace Shop {\n  class Order {\n    int Total(int count) {\n      if (count > 0) {\n        return count;\n      }\n      return 0;\n    }\n  }\n}\n"), PrintStream(out, true))
    try {
      // the caret in the if block of Total
      launcher.runCommand("open App/Order.cs:5:9")
      awaitTrue("the breadcrumbs") { out.reset(); launcher.runCommand("editor"); "breadcrumbs: Shop > Order > Total()\n" in out.toString() }
      // between the type's members only the namespace and the type
      launcher.runCommand("open App/Order.cs:9:1")
      out.reset(); launcher.runCommand("editor")
      assert("breadcrumbs: Shop > Order\n" in out.toString()) { out }
    }
    finally {
      launcher.quit()
    }
  }
}
