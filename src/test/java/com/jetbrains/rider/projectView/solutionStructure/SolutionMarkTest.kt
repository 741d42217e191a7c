/*
 * Checks that SolutionMark reads a .sln file into a tree and a .slnf filter into a reduced tree,
 * comparing dump() text where each child is indented two spaces under its parent. The fixture
 * mixes backslash and forward-slash project paths, has a solution folder Items holding README.md,
 * and nests Lib under Items through NestedProjects.
 */
package com.jetbrains.rider.projectView.solutionStructure

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class SolutionMarkTest {
  @TempDir
  lateinit var dir: Path

  /**
   * App10 comes before App2 in the file, so the expected order App2, App10 shows a number-aware
   * sort rather than plain text order.
   */
  private val sln = """
    Microsoft Visual Studio Solution File, Format Version 12.00
    # Visual Studio Version 17
    Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App10", "src\App10\App10.csproj", "{11111111-1111-1111-1111-111111111111}"
    EndProject
    Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App2", "src/App2/App2.csproj", "{22222222-2222-2222-2222-222222222222}"
    EndProject
    Project("{2150E333-8FDC-42A3-9474-1A3956D46DE8}") = "Items", "Items", "{33333333-3333-3333-3333-333333333333}"
    	ProjectSection(SolutionItems) = preProject
    		README.md = README.md
    	EndProjectSection
    EndProject
    Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "Lib", "src\Lib\Lib.csproj", "{44444444-4444-4444-4444-444444444444}"
    EndProject
    Global
    	GlobalSection(NestedProjects) = preSolution
    		{44444444-4444-4444-4444-444444444444} = {33333333-3333-3333-3333-333333333333}
    	EndGlobalSection
    EndGlobal
  """.trimIndent()

  @Test
  fun `a solution file is read into its tree, folders nesting their projects, in natural order`() {
    val file = dir.resolve("All.sln")
    Files.writeString(file, sln)

    val mark = SolutionMark.createFromPath(file)

    // The name is the file's name without its extension.
    assertEquals("All", mark.solutionName)
    assertEquals("App2\nApp10\nItems\n  README.md\n  Lib\n", mark.dump())
  }

  @Test
  fun `a solution filter hides the projects it leaves out, and folders left with no visible child`() {
    Files.writeString(dir.resolve("All.sln"), sln)
    val filter = dir.resolve("Some.slnf")
    // The filter keeps only App10, named by its backslash path (escaped for JSON) relative to the
    // filter's folder.
    Files.writeString(filter, """{ "solution": { "path": "All.sln", "projects": [ "src\\App10\\App10.csproj" ] } }""")

    val mark = SolutionMark.createFromPath(filter)

    assertEquals(filter, mark.solutionFilterPath)
    // App2 and Lib are left out; that leaves Items with no visible child, so it is dropped too,
    // and only App10 remains.
    assertEquals("App10\n", mark.dump())
    // the extension's case does not matter, as for a solution file
    assertEquals("App10\n", SolutionMark.createFromPath(Files.copy(filter, dir.resolve("Upper.SLNF"))).dump())
  }
}
