/*
 * Starts on a one-project solution through startOnOneProjectSolution with the given files and an
 * output stream. It moves the caret with "open path:line:column" commands and reads the "editor"
 * command's output for a breadcrumbs line. Every polling loop resets the buffer before running
 * "editor", so only the latest output is matched. The second test switches the patch engine on
 * before starting, checks the breadcrumbs and markup, then runs QuickJavaDoc and checks the html
 * of the documentation that is shown. Its finally quits the launcher and only then switches the
 * registry value off.
 */
package com.jetbrains.rider.breadcrumbs

import com.intellij.lang.documentation.ide.impl.DocumentationManagementHelper
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: the editor's breadcrumbs at the caret of a C# file come from the backend through the registered collector (with the patch engine on too). */
class BreadcrumbsFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `the breadcrumbs at the caret are the namespace (a file-scoped one too), type and method around it`() {
    val out = ByteArrayOutputStream()
    val (launcher, _) = startOnOneProjectSolution(sandbox, mapOf(
      "App/Order.cs" to "namespace Shop {\n  class Order {\n    int Total(int count) {\n      if (count > 0) {\n        return count;\n      }\n      return 0;\n    }\n  }\n}\n",
      "App/Spade.cs" to "namespace Garden.Tools;\n\nclass Spade {\n  int Dig(int depth) {\n    return depth;\n  }\n}\n"), PrintStream(out, true))
    try {
      // the caret in the if block of Total
      launcher.runCommand("open App/Order.cs:5:9")
      // The method shows as "Total()", without its parameters; the enclosing if block gets no
      // crumb.
      awaitTrue("the breadcrumbs") { out.reset(); launcher.runCommand("editor"); "breadcrumbs: Shop > Order > Total()\n" in out.toString() }
      // between the type's members only the namespace and the type
      launcher.runCommand("open App/Order.cs:9:1")
      // This position is read once, without polling, right after the caret moves.
      out.reset(); launcher.runCommand("editor")
      assert("breadcrumbs: Shop > Order\n" in out.toString()) { out }
      // a file-scoped namespace holds the rest of its file
      launcher.runCommand("open App/Spade.cs:5:5")
      awaitTrue("the file-scoped namespace's breadcrumbs") { out.reset(); launcher.runCommand("editor"); "breadcrumbs: Garden.Tools > Spade > Dig()\n" in out.toString() }
    }
    finally {
      launcher.quit()
    }
  }

  @Test
  @Timeout(90)
  fun `with the patch engine on, the backend reads the document's text for the breadcrumbs, the markup and quick documentation`() {
    // Switched on before the start, so the host is launched with the engine on.
    Registry.get("patch.engine.enabled").setValue(true)
    val out = ByteArrayOutputStream()
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Order.cs" to "namespace Shop {\n  class Order {\n    int Total(int count) {\n      return count;\n    }\n  }\n}\n"), PrintStream(out, true))
    try {
      launcher.runCommand("open App/Order.cs:4:14")
      // Both the breadcrumbs and the markup line must appear in the same output of "editor".
      awaitTrue("the breadcrumbs and markup") { out.reset(); launcher.runCommand("editor"); out.toString().let { "breadcrumbs: Shop > Order > Total()\n" in it && "Class Identifier: Order" in it } }
      launcher.runCommand("action QuickJavaDoc")
      awaitTrue("the documentation") { DocumentationManagementHelper.getInstance(project).shown?.html == "count — App/Order.cs:3: int Total(int count) {" }
    }
    finally {
      launcher.quit()
      Registry.get("patch.engine.enabled").setValue(false)
    }
  }
}
