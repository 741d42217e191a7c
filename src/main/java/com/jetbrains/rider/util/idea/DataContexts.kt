package com.jetbrains.rider.util.idea

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/** The editor the data context is about, if any. */
val DataContext.editor: Editor? get() = CommonDataKeys.EDITOR.getData(this)

/** The caret the data context is about: the one given, else the editor's current caret. */
val DataContext.caret: Caret? get() = CommonDataKeys.CARET.getData(this) ?: editor?.caretModel?.currentCaret

/** The PSI file the data context is about, if any. */
val DataContext.psiFile: PsiFile? get() = CommonDataKeys.PSI_FILE.getData(this)
