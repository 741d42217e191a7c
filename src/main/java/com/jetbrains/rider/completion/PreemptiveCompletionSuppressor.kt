package com.jetbrains.rider.completion

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Lets a plug-in turn preemptive completion off for a project (EP com.intellij.rider.completion.preemptiveSuppressor). */
interface PreemptiveCompletionSuppressor {
  fun shouldSuppress(project: Project): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<PreemptiveCompletionSuppressor> = ExtensionPointName.create("com.intellij.rider.completion.preemptiveSuppressor")

    /** True when any registered suppressor asks for it. */
    fun shouldSuppressPreemptiveCompletion(project: Project): Boolean = EP_NAME.extensionList.any { it.shouldSuppress(project) }
  }
}
