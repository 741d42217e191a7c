// Stand-in for the host platform's project: a service container under the application, for one
// project file (the solution) or none (the default project).
package com.intellij.openapi.project.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.nio.file.Path

open class ProjectImpl(private val projectFile: Path?) :
  ComponentManagerImpl(ApplicationManager.getApplication() as ComponentManagerImpl), Project {
  @Volatile var opened = false
  /** Where this project object was made, for error messages. */
  val creationTrace: String = Throwable().stackTraceToString()

  override fun isLightService(serviceClass: Class<*>) = isLightServiceOfLevel(serviceClass, Service.Level.PROJECT)
  override fun getName(): String = projectFile?.fileName?.toString()?.substringBeforeLast('.') ?: "Default"
  override fun getBasePath(): String? = projectFile?.let { if (java.nio.file.Files.isDirectory(it)) it else it.parent }?.toString()
  override fun getProjectFilePath(): String? = projectFile?.toString()
  override fun getLocationHash(): String = name + Integer.toHexString((projectFile?.toString() ?: "").hashCode())
  override fun isOpen() = opened && !isDisposed
  override fun isInitialized() = isOpen
  override fun isDefault() = projectFile == null
  override fun toString() = "Project(name=$name, path=$basePath)"

  /** Where the services preloaded for this project run; start-up waits for its jobs. */
  val asyncPreloadServiceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  init {
    putUserData(CREATION_TIME, System.nanoTime())
    projectFile?.let { putUserData(PROJECT_PATH, it) }
  }

  companion object {
    /** The path the project was opened from. */
    @JvmField val PROJECT_PATH = Key<Path>("ProjectImpl.PROJECT_PATH")
    /** When the project object was made, in System.nanoTime() units. */
    @JvmField val CREATION_TIME = Key<Long>("ProjectImpl.CREATION_TIME")
  }
}
