// Stand-in for the host client's lookup of the PSI file of an editor's document.
package com.jetbrains.rdclient.editors

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

val Editor.psiFile: PsiFile? get() = project?.let { PsiDocumentManager.getInstance(it).getPsiFile(document) }
