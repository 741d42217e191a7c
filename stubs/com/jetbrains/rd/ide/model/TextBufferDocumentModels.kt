// Stand-in for the host's protocol models of a document kept as a text buffer, with its ids and versions.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.rdtext.impl.RdDeferrableTextBuffer
import com.jetbrains.rd.rdtext.intrinsics.TextBufferVersion
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter

enum class CreationSide { Frontend, Backend }

/** Something a feature hangs on a document model. */
abstract class DocumentExtension

/** A version of a document both sides can name. */
abstract class AbstractDocumentVersion

data class DocumentVersion(val value: TextBufferVersion) : AbstractDocumentVersion()

/**
 * A document whose text is a text buffer. The side that creates the model is the buffer's master; the
 * copy the other side reads is its slave.
 */
open class RdTextBufferDocumentModel(
  val extensions: List<DocumentExtension>,
  val creationSide: CreationSide,
  val uniqueId: Int = 0,
  isMaster: Boolean = true
) : RdDocumentModel() {
  val text = RdDeferrableTextBuffer("", isMaster)

  init {
    bindableChildren.add("text" to text)
  }

  override fun deepClone() = RdTextBufferDocumentModel(extensions, creationSide, uniqueId, text.isMaster)
}

class RiderTextBufferDocumentModel(
  extensions: List<DocumentExtension>,
  creationSide: CreationSide,
  isMaster: Boolean = true,
  uniqueId: Int = 0
) : RdTextBufferDocumentModel(extensions, creationSide, uniqueId, isMaster) {
  override fun deepClone() = RiderTextBufferDocumentModel(extensions, creationSide, text.isMaster, uniqueId)
}

/** A document named by its file: the path and the file system protocol. */
open class RdFileDocumentId(val filePath: String, val protocol: String = "file") : RdDocumentId() {
  override fun print(printer: PrettyPrinter) {
    printer.print("${javaClass.simpleName}($protocol://$filePath)")
  }

  override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as RdFileDocumentId).filePath == filePath && other.protocol == protocol
  override fun hashCode() = filePath.hashCode() * 31 + protocol.hashCode()
  override fun toString() = "${javaClass.simpleName}($protocol://$filePath)"
}

/** A document's version under the patch engine: the number of patches applied on each side. */
data class RdDocumentVersion(val frontendVersion: Int, val backendVersion: Int) : AbstractDocumentVersion()

/** A document whose changes go through the patch engine; the creating side sends its initial text. */
class PatchEngineDocumentModel(
  val extensions: List<DocumentExtension>,
  val creationSide: CreationSide,
  val isMaster: Boolean,
  val uniqueId: Int = 0
) : RdDocumentModel() {
  @Volatile var initialText: String? = null

  override fun deepClone() = PatchEngineDocumentModel(extensions, creationSide, isMaster, uniqueId)
}
