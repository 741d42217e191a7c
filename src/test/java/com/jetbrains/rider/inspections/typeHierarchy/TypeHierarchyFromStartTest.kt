package com.jetbrains.rider.inspections.typeHierarchy

import com.jetbrains.rider.inspections.assertHierarchyTab
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** From the program's start: Type Hierarchy at a type opens the backend's session as a tab whose tree shows the type's bases and subtypes. */
class TypeHierarchyFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `the type at the caret is shown under its base with its subtypes`() {
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Animals.cs" to "class Animal { }\nclass Dog : Animal { }\nclass Puppy : Dog { }\nclass Cat : Animal { }\n"))
    try {
      launcher.runCommand("open App/Animals.cs:2:8")
      launcher.runCommand("action TypeHierarchy")
      assertHierarchyTab(project, "Dog", listOf("Animal", "  Dog", "    Puppy"))
    }
    finally {
      launcher.quit()
    }
  }
}
