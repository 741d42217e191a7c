// Stand-in for the host platform's FileColorManager: background colors by named scope, kept per project.
package com.intellij.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class FileColorManager(private val project: Project) {
  private val scopeColors = ConcurrentHashMap<String, Color>()
  private val fileColors = ConcurrentHashMap<VirtualFile, Color>()

  fun getScopeColor(scopeName: String): Color? = scopeColors[scopeName]
  fun setScopeColor(scopeName: String, color: Color?) {
    if (color == null) scopeColors.remove(scopeName) else scopeColors[scopeName] = color
  }

  /** The color a file is drawn with in trees and tabs. */
  fun getRendererBackground(file: VirtualFile): Color? = fileColors[file]
  fun setFileColor(file: VirtualFile, color: Color?) {
    if (color == null) fileColors.remove(file) else fileColors[file] = color
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileColorManager = project.getService(FileColorManager::class.java)
  }
}
