// Stand-in for the host platform's FileTypeRegistry: file types by file name (FileTypeManager is the one registry).
package com.intellij.openapi.fileTypes

interface FileTypeRegistry {
  fun getFileTypeByFileName(fileName: String): FileType

  companion object {
    @JvmStatic
    fun getInstance(): FileTypeRegistry = FileTypeManager.getInstance()
  }
}
