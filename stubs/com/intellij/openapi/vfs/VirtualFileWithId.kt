// Stand-in for the host platform's VirtualFileWithId: a file with a number of its own, kept for its path while the
// application runs.
package com.intellij.openapi.vfs

interface VirtualFileWithId {
  val id: Int

  companion object {
    private val ids = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /** The id of the file at [path], a new one the first time. */
    fun idOf(path: String): Int = ids.computeIfAbsent(path) { ids.size + 1 }
  }
}
