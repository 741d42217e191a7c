// Stand-in for the host platform's service lookup by type: the created instance of T in the application or an open project.
package com.intellij.serviceContainer

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager

inline fun <reified T : Any> instance(): T? =
  ApplicationManager.getApplication().getServiceIfCreated(T::class.java)
  ?: ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { it.getServiceIfCreated(T::class.java) }
