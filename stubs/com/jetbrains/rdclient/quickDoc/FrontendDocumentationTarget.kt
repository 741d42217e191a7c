// Stand-in for the host client's documentation target of a backend session: shows the session's description.
package com.jetbrains.rdclient.quickDoc

import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.psi.PsiFile

open class FrontendDocumentationTarget(val data: FrontendDocumentationSessionWrapper, val project: Project, val file: PsiFile) : DocumentationTarget {
  override fun computeDocumentation(): DocumentationResult? = DocumentationResult.documentation(data.initialInfo.descriptionHtml)
}
