// Stand-in for the backend's document and editor side: what it answers on a solution's document-operation model.
package com.jetbrains.rd.backend

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.riderProjectDocumentOperationModel

/** The solution's documents are handled as they come: the document-operation model is ready once the solution is read; the front end's typing sessions are logged. */
fun Backend.openEditorsSolution(id: Int, solution: Solution) {
  val documents = solution.riderProjectDocumentOperationModel
  documents.typingSession.advise(lifetime) { state ->
    if (state != null) log("typing session ${state.id} opened in ${state.textControlId.documentId} (solution $id)")
  }
  documents.isReady.set(true)
}
