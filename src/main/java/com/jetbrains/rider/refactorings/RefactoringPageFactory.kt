/*
 * Builds a wizard page for a page model by asking each provider registered under the
 * refactoringPageProvider extension point in turn. The first provider that returns a non-null page
 * wins, and FeelLuckyControl is returned when none does.
 */
package com.jetbrains.rider.refactorings

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.refactorings.AbstractPage
import com.jetbrains.rider.refactorings.Pages.FeelLuckyControl
import com.jetbrains.rider.refactorings.Pages.IRefactoringPage

class RefactoringPageFactory {
    fun createPage(lifetime: Lifetime, pageModel: AbstractPage, project: Project): IRefactoringPage {
        // The sequence is lazy, so providers after the first match are never called; if provider A
        // returns null and B returns a page, B's page is used and C is skipped.
        return EP_NAME.extensions
                .asSequence()
                .mapNotNull { createPageFromProvider(pageModel, project, lifetime, it) }
                .firstOrNull()
               ?: FeelLuckyControl()
    }

    companion object {
        private fun createPageFromProvider(
                page: AbstractPage,
                project: Project,
                lifetime: Lifetime,
                provider: RefactoringPageProvider
        ) = provider.createPage(page, project, lifetime)

        val EP_NAME: ExtensionPointName<RefactoringPageProvider> =
                ExtensionPointName.create("com.intellij.rider.refactoringPageProvider")
    }
}
