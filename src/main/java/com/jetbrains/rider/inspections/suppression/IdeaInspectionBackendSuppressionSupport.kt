package com.jetbrains.rider.inspections.suppression

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

/** Tells, for an element and an IDE inspection, which backend warning suppressing it means (null when none). */
interface IdeaInspectionBackendSuppressionSupport {
  fun tryGetSuppressionInfo(element: PsiElement, toolId: String): InspectionSuppressionInfo?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<IdeaInspectionBackendSuppressionSupport> = ExtensionPointName("com.intellij.rider.inspectionBackendSuppressionSupport")
  }
}
