// Stand-in for the host platform's project: a service container under the application, for one
// project file (the solution) or none (the default project).
package com.intellij.openapi.project.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.serviceContainer.ComponentManagerImpl
import java.nio.file.Path

open class ProjectImpl(private val projectFile: Path?) :
  ComponentManagerImpl(ApplicationManager.getApplication() as ComponentManagerImpl), Project {
  @Volatile var opened = false
  /** Where this project object was made, for error messages. */
  val creationTrace: String = Throwable().stackTraceToString()

  override fun isLightService(serviceClass: Class<*>) = isLightServiceOfLevel(serviceClass, Service.Level.PROJECT)
  override fun getName(): String = projectFile?.fileName?.toString()?.substringBeforeLast('.') ?: "Default"
  override fun getBasePath(): String? = projectFile?.parent?.toString()
  override fun getProjectFilePath(): String? = projectFile?.toString()
  override fun getLocationHash(): String = name + Integer.toHexString((projectFile?.toString() ?: "").hashCode())
  override fun isOpen() = opened && !isDisposed
  override fun isInitialized() = isOpen
  override fun isDefault() = projectFile == null
  override fun toString() = "Project(name=$name, path=$basePath)"
}
