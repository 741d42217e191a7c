// Stand-in for the host's document synchronizer contract and the document id helpers beside it.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.printToString

/** Keeps one IDE document and its protocol model equal while [documentLifetime] lasts. */
interface DocumentSynchronizer {
  val document: Document
  val modelDocument: RdDocumentModel
  val documentLifetime: Lifetime
  val version: AbstractDocumentVersion
}

/** A short text naming the document, for logs. */
fun RdDocumentId.toDebugString(): String = printToString()

/** A log category part made of the id's text, without the characters a category may not hold. */
fun RdDocumentId.createLogCategory(): String = toDebugString().replace(Regex("[^A-Za-z0-9_.:/\\\\-]"), "_")

/** Whether the id names a file on the local disk. */
val RdFileDocumentId.isLocalFile: Boolean get() = protocol == "file"

/** The synchronizer of a document whose changes go through the patch engine. */
interface PatchEngineDocumentSynchronizer : DocumentSynchronizer

/** The id of this file's document: its path under its file system's protocol. */
fun com.intellij.openapi.vfs.VirtualFile.createDocumentId(): RdFileDocumentId = RdFileDocumentId(path, fileSystem.protocol)

/** The id of the document of the file at this path under [protocol]. */
fun String.createDocumentId(protocol: String): RdFileDocumentId = RdFileDocumentId(this, protocol)
