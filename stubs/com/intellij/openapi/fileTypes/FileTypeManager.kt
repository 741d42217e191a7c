// Stand-in for the host platform's FileTypeManager: file types registered in plug-in descriptors
// (<fileType name=".." implementationClass=".." fieldName=".." extensions="a;b"/>), looked up by a file's extension.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.serviceContainer.ComponentManagerImpl

@Service
class FileTypeManager : FileTypeRegistry {
  private val byExtension: Map<String, FileType> by lazy {
    val app = ApplicationManager.getApplication() as ComponentManagerImpl
    // the host's own plain text files, then those of the descriptors
    val result = HashMap<String, FileType>(mapOf("txt" to PlainTextFileType.INSTANCE))
    for (entry in ExtensionsAreaImpl.of(app).entries("com.intellij.fileType")) {
      val className = entry.attributes["implementationClass"] ?: continue
      val type = Class.forName(className, true, app.classLoader)
      val fileType = entry.attributes["fieldName"]?.let { type.getField(it).get(null) } ?: app.instantiate(type)
      entry.attributes["extensions"]?.split(';')?.filter { it.isNotBlank() }?.forEach { result[it.lowercase()] = fileType as FileType }
    }
    result
  }

  fun getFileTypeByExtension(extension: String): FileType = byExtension[extension.lowercase()] ?: UnknownFileType.INSTANCE

  /** The registered file type of this name, or null. */
  fun findFileTypeByName(name: String): FileType? = byExtension.values.firstOrNull { it.name == name }

  override fun getFileTypeByFileName(fileName: String): FileType = getFileTypeByExtension(fileName.substringAfterLast('.', ""))

  companion object {
    @JvmStatic
    fun getInstance(): FileTypeManager =
      ApplicationManager.getApplication().getService(FileTypeManager::class.java)
  }
}
