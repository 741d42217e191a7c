/*
 * Remembers the document version at which a completion lookup was closed, so that a later lookup
 * at that same version can be suppressed. saveClosedLookupVersion stores the version from the
 * editor's document synchronizer, and shouldSuppressLookup compares the current version against
 * it. Both run on the event dispatch thread and throw if the editor has no project. A single
 * version is kept app-wide, so a save from any editor replaces the previous one.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rdclient.document.getDocumentSynchronizer

@Service(Service.Level.APP)
class RiderPatchEngineClosedLookupVersionHolder {

  companion object {
    fun getInstance(): RiderPatchEngineClosedLookupVersionHolder {
      val c = RiderPatchEngineClosedLookupVersionHolder::class.java
      // getService gives null when the service is missing, and the thrown message then names the
      // class, its loader and the current client.
      return ApplicationManager.getApplication().getService(c)
             ?: throw RuntimeException("Cannot find service ${c.name} (classloader=${c.classLoader}, client=${ClientId.currentOrNull})")
    }
  }

  private var myDocumentVersion: AbstractDocumentVersion? = null

  fun shouldSuppressLookup(editor: Editor): Boolean {
    ThreadingAssertions.assertEventDispatchThread()

    val project = editor.project ?: throw IllegalStateException("Editor should have a project")
    val document = editor.document
    val documentSynchronizer = document.getDocumentSynchronizer(project)
    // If there is no synchronizer and nothing was saved, both sides are null and the result is
    // true.
    return documentSynchronizer?.version == myDocumentVersion
  }

  fun saveClosedLookupVersion(editor: Editor) {
    ThreadingAssertions.assertEventDispatchThread()

    val project = editor.project ?: throw IllegalStateException("Editor should have a project")
    val document = editor.document
    val documentSynchronizer = document.getDocumentSynchronizer(project)
    // Stores null when the document has no synchronizer.
    myDocumentVersion = documentSynchronizer?.version
  }
}
