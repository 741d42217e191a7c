package com.jetbrains.rider.refactorings

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.refactorings.AbstractPage
import com.jetbrains.rider.refactorings.Pages.IRefactoringPage

/** Shows the wizard pages of the kinds it knows (registered as com.intellij.rider.refactoringPageProvider). */
interface RefactoringPageProvider {
  /** The view of [page] for [lifetime], or null when this provider does not know the page's kind. */
  fun createPage(page: AbstractPage, project: Project, lifetime: Lifetime): IRefactoringPage?
}
