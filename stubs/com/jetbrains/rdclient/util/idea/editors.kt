// Stand-in for the host client's editor helpers: the language of an editor's file and whether it edits at several places.
package com.jetbrains.rdclient.util.idea

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.jetbrains.rdclient.editors.psiFile

/** The language of the editor's file, null when it has no PSI file. */
fun Editor.getLanguage(): Language? = psiFile?.language

val Editor.language: Language? @JvmName("languageOf") get() = getLanguage()

/** Whether the editor edits at several places at once: it has several carets. */
fun Editor.hasMultipleEditPoints(): Boolean = caretModel.caretCount > 1
