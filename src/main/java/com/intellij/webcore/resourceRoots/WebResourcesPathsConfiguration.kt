package com.intellij.webcore.resourceRoots

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The folders of a project whose files the built-in web server serves without a prefix, in the order
 * they are looked in.
 */
@Service(Service.Level.PROJECT)
class WebResourcesPathsConfiguration {
  val resourceDirectories: MutableList<VirtualFile> = CopyOnWriteArrayList()

  companion object {
    fun getInstance(project: Project): WebResourcesPathsConfiguration? = project.getService(WebResourcesPathsConfiguration::class.java)
  }
}
