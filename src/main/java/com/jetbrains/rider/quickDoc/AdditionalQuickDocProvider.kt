package com.jetbrains.rider.quickDoc

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationContent
import kotlinx.coroutines.flow.Flow

/** Adds content to the backend's documentation of a .NET symbol (registered at "com.intellij.rider.additionalQuickDocProvider"). */
interface AdditionalQuickDocProvider {
  /** The contents to add for [info], in turn; null when this provider has nothing for the symbol. */
  fun getQuickDocInfo(project: Project, info: AdditionalQuickDocInfo): Flow<DocumentationContent>?

  companion object {
    val EP_NAME: ExtensionPointName<AdditionalQuickDocProvider> = ExtensionPointName("com.intellij.rider.additionalQuickDocProvider")
  }
}
