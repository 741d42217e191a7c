package com.jetbrains.rider.inspections.callHierarchy

import com.jetbrains.rider.inspections.assertHierarchyTab
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** From the program's start, its registry key on: Call Hierarchy at a method opens the backend's session as a tab whose tree shows the method's callers. */
class CallHierarchyFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `the method at the caret is shown with its callers`() {
    System.setProperty("rd.enable.call.hierarchy", "true")
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Keeper.cs" to "class Keeper {\n  void Feed() { Give(); }\n  void Give() { }\n  void Morning() { Feed(); Give(); }\n}\n"))
    try {
      launcher.runCommand("open App/Keeper.cs:3:9")
      launcher.runCommand("action CallHierarchy")
      assertHierarchyTab(project, "Give()", listOf("Give()", "  Feed()", "  Morning()"))
    }
    finally {
      System.clearProperty("rd.enable.call.hierarchy")
      launcher.quit()
    }
  }
}
