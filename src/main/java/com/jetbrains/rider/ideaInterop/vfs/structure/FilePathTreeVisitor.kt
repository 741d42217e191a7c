package com.jetbrains.rider.ideaInterop.vfs.structure

import com.intellij.openapi.util.SystemInfo
import java.io.File

/** What a visitor of a [FilePathTree] wants next: go on below the entry, or skip what is below it. */
enum class VisitResult {
  Continue,
  Stop
}

/** Told of each entry of a [FilePathTree], parents first, with the context its parent's visit returned. */
interface FilePathTreeVisitor<T : FilePathTree.Entry> {
  fun visitEntry(file: File, entry: T, context: Any?): Pair<VisitResult, Any?>
}

/**
 * Orders path components as the file system tells names apart: ignoring case where names differ by case
 * alone do not make two files (Windows, macOS), by exact text elsewhere.
 */
object FilePathComponentComparator : Comparator<String> {
  override fun compare(a: String, b: String): Int =
    if (SystemInfo.isWindows || SystemInfo.isMac) a.compareTo(b, ignoreCase = true) else a.compareTo(b)
}

/**
 * The nearest entry at or above [file] in [tree] that [appliesTo] accepts, with its depth: 0 for the
 * file's own entry, 1 for its folder's, and so on. Entries missing from the tree count in the depth.
 */
fun <T : FilePathTree.Entry> findRecursiveToRoot(tree: FilePathTree<T>, file: File, appliesTo: (T, Int) -> Boolean): Pair<T, Int>? {
  val (existing, existingFile) = tree.getOrFindExistingParent(file)
  var depth = 0
  var current: File? = file
  while (current != null && current != existingFile) {
    depth++
    current = current.parentFile
  }
  var entry: T? = existing
  while (entry != null) {
    if (appliesTo(entry, depth)) return Pair(entry, depth)
    entry = tree.getParent(entry)
    depth++
  }
  return null
}
