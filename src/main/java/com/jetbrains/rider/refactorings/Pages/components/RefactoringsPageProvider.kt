/*
 * Builds a view only for backend pages of the BeRefactoringsPage kind, bound to the given lifetime
 * and project. Any other kind of page gives null.
 */
package com.jetbrains.rider.refactorings.Pages.components

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.refactorings.AbstractPage
import com.jetbrains.rider.model.refactorings.BeRefactoringsPage
import com.jetbrains.rider.refactorings.Pages.IRefactoringPage
import com.jetbrains.rider.refactorings.RefactoringPageProvider

/** Shows the wizard pages whose content is a control the backend describes (com.intellij.rider.refactoringPageProvider). */
class RefactoringsPageProvider : RefactoringPageProvider {
  /**
   * The as? cast turns a page of any other AbstractPage subtype into null instead of throwing.
   */
  override fun createPage(page: AbstractPage, project: Project, lifetime: Lifetime): IRefactoringPage? =
    (page as? BeRefactoringsPage)?.let { RefactoringsPage(lifetime, it, project) }
}
