// Stand-in for the host platform's LanguageTextField: its maker of documents in a language.
package com.intellij.ui

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project

object LanguageTextField {
  /** Makes a document of a text (the headless documents have no PSI of their own, whatever the language). */
  class SimpleDocumentCreator {
    fun createDocument(value: String?, language: Language?, project: Project?): Document = EditorFactory.getInstance().createDocument(value ?: "")
  }
}
