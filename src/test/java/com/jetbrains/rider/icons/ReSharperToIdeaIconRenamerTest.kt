/*
 * Runs the icon renamer's main on a temporary folder tree. It copies PNG files carrying a theme
 * tag into a target tree under names without the tag. It copies nothing when given the wrong
 * number of arguments or a folder that does not exist.
 */
package com.jetbrains.rider.icons

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ReSharperToIdeaIconRenamerTest {
  @TempDir
  lateinit var temp: File

  /**
   * Lists every file under root as a sorted relative path, so the comparison depends neither on
   * walk order nor on folders.
   */
  private fun listed(root: File) = root.walk().filter { it.isFile }.map { it.toRelativeString(root) }.sorted().toList()

  @Test
  fun `main copies themed png icons under their renamed names`() {
    val source = File(temp, "source").apply { mkdirs() }
    val target = File(temp, "target").apply { mkdirs() }
    File(source, "Actions").mkdirs()
    File(source, "Actions/Run[Gray].png").writeText("gray")
    File(source, "Actions/Run[GrayDark].png").writeText("dark")
    File(source, "Actions/Run[Color].png").writeText("color")
    File(source, "Actions/Stop[Gray]Small.png").writeText("small")
    File(source, "Actions/NoTheme.png").writeText("none")
    File(source, "Actions/Run[Blue].png").writeText("blue")
    File(source, "Actions/Readme[Gray].txt").writeText("text")

    main(arrayOf(source.path, target.path))

    // Run[Gray] becomes Run.png, Run[GrayDark] becomes Run_dark.png and Stop[Gray]Small becomes
    // StopSmall.png; the Color, Blue, untagged and text files are not copied.
    assertEquals(listOf("Actions/Run.png", "Actions/Run_dark.png", "Actions/StopSmall.png"), listed(target))
    assertEquals("dark", File(target, "Actions/Run_dark.png").readText())
  }

  @Test
  fun `main copies nothing on a wrong argument count or a missing folder`() {
    val source = File(temp, "source").apply { mkdirs() }
    File(source, "Run[Gray].png").writeText("gray")
    val target = File(temp, "target").apply { mkdirs() }

    main(arrayOf(source.path))
    main(arrayOf(File(temp, "missing").path, target.path))
    main(arrayOf(source.path, File(temp, "missing").path))

    assertTrue(listed(target).isEmpty())
    assertTrue(!File(temp, "missing").exists())
  }
}
