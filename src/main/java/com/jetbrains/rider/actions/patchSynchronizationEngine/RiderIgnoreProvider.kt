package com.jetbrains.rider.actions.patchSynchronizationEngine

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path

/**
 * Tells which files of the project are kept away from AI features: those the `.aiignore` file in the
 * project's folder lists, one glob a line (`#` starts a comment). A pattern with a `/` is matched against
 * the path from the project's folder, others against every folder and file name on that path.
 */
@Service(Service.Level.PROJECT)
class RiderIgnoreProvider(private val project: Project) {
  fun isIgnored(file: VirtualFile): Boolean {
    val base = project.basePath?.let { Path.of(it) } ?: return false
    val ignoreFile = base.resolve(IGNORE_FILE_NAME)
    if (!Files.isRegularFile(ignoreFile)) return false
    val path = Path.of(file.path)
    if (!path.startsWith(base)) return false
    val relative = base.relativize(path)
    val fileSystem = FileSystems.getDefault()
    return Files.readAllLines(ignoreFile).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.any { line ->
      val pattern = line.removePrefix("/").removeSuffix("/")
      if (line.removeSuffix("/").contains('/')) {
        // the pattern or a folder it names
        val matcher = fileSystem.getPathMatcher("glob:$pattern")
        (1..relative.nameCount).any { matcher.matches(relative.subpath(0, it)) }
      }
      else {
        val matcher = fileSystem.getPathMatcher("glob:$pattern")
        relative.any { matcher.matches(it) }
      }
    }
  }

  companion object {
    const val IGNORE_FILE_NAME = ".aiignore"
  }
}
