// Stand-in for the host platform's FileIdAdapter: a number for each file, the same for a path while the program runs.
package com.intellij.openapi.vfs

import java.util.concurrent.ConcurrentHashMap

class FileIdAdapter private constructor() {
  private val ids = ConcurrentHashMap<String, Int>()

  fun getId(file: VirtualFile): Int? = ids.computeIfAbsent(file.url) { ids.size + 1 }

  companion object {
    private val instance = FileIdAdapter()

    @JvmStatic
    fun getInstance(): FileIdAdapter = instance
  }
}
