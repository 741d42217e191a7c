// Stand-in for the host's document synchronizer contract and the document id helpers beside it.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.PatchEngineDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rdclient.client.getFrontendSessions
import com.jetbrains.rdclient.patches.FrontendPatchEngineHost
import com.jetbrains.rdclient.requests.FrontendApplyPatchRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor

/** Keeps one IDE document and its protocol model equal while [documentLifetime] lasts. */
interface DocumentSynchronizer {
  val document: Document
  val modelDocument: RdDocumentModel
  val documentLifetime: Lifetime
  val version: AbstractDocumentVersion

  /** Maps ranges of the document's earlier versions (the other side's markup) to its text now; null where this synchronizer keeps no history. */
  fun createRangeShifter(): com.jetbrains.rd.platform.util.IDocumentRangeShifter? = null
}

/** A short text naming the document, for logs. */
fun RdDocumentId.toDebugString(): String = printToString()

/** A log category part made of the id's text, without the characters a category may not hold. */
fun RdDocumentId.createLogCategory(): String = toDebugString().replace(Regex("[^A-Za-z0-9_.:/\\\\-]"), "_")

/** Whether the id names a file on the local disk. */
val RdFileDocumentId.isLocalFile: Boolean get() = protocol == "file"

/**
 * The synchronizer of a document whose changes go through the patch engine: each change of the document is a front-end
 * change (its front-end version moves), recorded in the engine's open session, if any, as the version and text it leaves
 * the document at (and, before its first change in the session, as the version and text it found); a change no session
 * records does not reach the other side until the versions are compared.
 */
open class PatchEngineDocumentSynchronizer(
  override val documentLifetime: Lifetime,
  override val document: Document,
  override val modelDocument: PatchEngineDocumentModel,
  val documentId: RdDocumentId,
  private val versionHolder: DocumentVersionHolder,
  val engine: RdPatchEngine,
  val isSlave: Boolean,
  val sendChanges: Boolean
) : DocumentSynchronizer {
  override val version: AbstractDocumentVersion get() = versionHolder.version

  init {
    document.addDocumentListener(object : DocumentListener {
      override fun beforeDocumentChange(event: DocumentEvent) {
        if (!takingOtherSide) engine.recordExpectedVersion(RdPatchDocumentVersion(versionHolder.version, document.text, documentId))
      }
      override fun documentChanged(event: DocumentEvent) = frontendChanged()
    }, documentLifetime.createNestedDisposable("PatchEngineDocumentSynchronizer"))
    // a reload from disk, a change no session records, is sent on its own: a patch of the version and text it leaves
    com.intellij.openapi.application.ApplicationManager.getApplication().messageBus.connect(documentLifetime.createNestedDisposable("PatchEngineDocumentSynchronizer reload"))
      .subscribe(com.intellij.openapi.fileEditor.FileDocumentManagerListener.TOPIC, object : com.intellij.openapi.fileEditor.FileDocumentManagerListener {
        override fun fileContentReloaded(file: com.intellij.openapi.vfs.VirtualFile, document: Document) {
          if (document === this@PatchEngineDocumentSynchronizer.document) sendReload()
        }
      })
  }

  private fun sendReload() {
    val session = com.intellij.openapi.application.ApplicationManager.getApplication().getFrontendSessions()
      .firstOrNull { it.getService(FrontendPatchEngineHost::class.java)?.engine === engine } ?: return
    val patch = RdPatch(emptyList(), updatedItemVersions = listOf(RdPatchDocumentVersion(versionHolder.version, document.text, documentId)))
    FrontendAsyncRequestExecutor.getInstance(session).submitRequest(FrontendApplyPatchRequest(patch, session, null))
  }

  /** Sends the whole document text to the model as the first frontend change. */
  fun sendInitialTextChange() {
    modelDocument.initialText = document.text
    frontendChanged()
  }

  /** Whether the document is taking the other side's text, no change of this side's. */
  private var takingOtherSide = false

  /**
   * Takes the text of the other side's patch, or goes back to the text a request of this side found (the request undone):
   * the part of the document that differs put in place, the document at [version], no change of this side.
   */
  fun takeOtherSideText(version: RdDocumentVersion, text: String) {
    val now = document.text
    val start = now.commonPrefixWith(text).length
    val end = now.reversed().commonPrefixWith(text.reversed()).length.coerceAtMost(minOf(now.length, text.length) - start)
    takingOtherSide = true
    try {
      document.replaceString(start, now.length - end, text.substring(start, text.length - end))
    }
    finally {
      takingOtherSide = false
    }
    versionHolder.version = version
  }

  private fun frontendChanged() {
    if (takingOtherSide) return
    val v = versionHolder.version
    versionHolder.version = RdDocumentVersion(v.frontendVersion + 1, v.backendVersion)
    engine.recordVersion(RdPatchDocumentVersion(versionHolder.version, document.text, documentId))
  }
}

/** The id of this file's document: its path under its file system's protocol. */
fun com.intellij.openapi.vfs.VirtualFile.createDocumentId(): RdFileDocumentId = RdFileDocumentId(path, fileSystem.protocol)

/** The id of the document of the file at this path under [protocol]. */
fun String.createDocumentId(protocol: String): RdFileDocumentId = RdFileDocumentId(this, protocol)

/** The version both sides have before any change. */
val initialDocVersion = RdDocumentVersion(0, 0)

/** The current patch-engine version of one document. */
interface DocumentVersionHolder {
  var version: RdDocumentVersion
}

class DocumentVersionHolderImpl(override var version: RdDocumentVersion, val documentId: RdDocumentId) : DocumentVersionHolder
