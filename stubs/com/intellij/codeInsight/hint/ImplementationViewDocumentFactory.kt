// Stand-in for the host platform's implementation view: an element it shows, and a factory of the documents it shows them in.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx

/** An element the implementation view shows. */
abstract class ImplementationViewElement

/** Makes the document an element is shown in, and sets the editor up once shown. */
interface ImplementationViewDocumentFactory {
  fun createDocument(element: ImplementationViewElement): Document?

  fun tuneEditorAfterShow(editor: EditorEx) {}
}
