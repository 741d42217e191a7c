package com.jetbrains.rider.inspections.typeHierarchy

import com.intellij.ide.hierarchy.HierarchyBrowserManager
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.backendLog
import com.jetbrains.rider.inspections.assertHierarchyTab
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** From the program's start: Type Hierarchy at a type opens the backend's session as a tab whose tree shows the type's bases and subtypes; away from any type, the backend says none is there. */
class TypeHierarchyFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `the type at the caret is shown under its base with its subtypes, on a blank line no type is`() {
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Animals.cs" to "\nclass Animal { }\nclass Dog : Animal { }\nclass Puppy : Dog { }\nclass Cat : Animal { }\n"))
    try {
      launcher.runCommand("open App/Animals.cs:3:8")
      launcher.runCommand("action TypeHierarchy")
      assertHierarchyTab(project, "Dog", listOf("Animal", "  Dog", "    Puppy"))
      // the blank line before the first type
      launcher.runCommand("open App/Animals.cs:1:1")
      launcher.runCommand("action TypeHierarchy")
      awaitTrue("the backend's answer") { "TypeHierarchy: no type at the caret" in backendLog() }
      assertEquals(1, HierarchyBrowserManager.getInstance(project).contentManager.contentCount)
    }
    finally {
      launcher.quit()
    }
  }
}
