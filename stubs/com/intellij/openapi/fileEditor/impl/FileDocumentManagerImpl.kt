// Stand-in for the host platform's FileDocumentManagerImpl: documents kept by file, unsaved ones tracked, saved as the file's text, reloaded when changed on disk.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

@Service
class FileDocumentManagerImpl : FileDocumentManager() {
  private val unsaved: MutableSet<Document> = ConcurrentHashMap.newKeySet()

  // a file a refresh finds changed on disk reloads its document, unless the document has unsaved changes
  init {
    ApplicationManager.getApplication()?.messageBus?.connect()?.subscribe(com.intellij.openapi.vfs.newvfs.BulkFileListener.VFS_CHANGES, object : com.intellij.openapi.vfs.newvfs.BulkFileListener {
      override fun after(events: List<com.intellij.openapi.vfs.newvfs.events.VFileEvent>) {
        val stale = events.filter { it is com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent && it.isFromRefresh }.mapNotNull { it.file?.let(::getCachedDocument) }.filter { it !in unsaved }
        if (stale.isNotEmpty()) ApplicationManager.getApplication().runWriteAction { stale.forEach(::reloadFromDisk) }
      }
    })
  }

  override fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory) return null
    getCachedDocument(file)?.let { return it }
    // Only "\r\n" becomes "\n" here, so a lone "\r" stays in the text; the bytes are decoded with
    // no byte order mark check, and a binary file still gets a document. The platform converts
    // every line separator, strips a byte order mark and gives no document for a binary file type.
    val text = String(file.contentsToByteArray(), file.charset).replace("\r\n", "\n")
    val created = DocumentImpl(text)
    created.putUserData(FILE_KEY, file)
    created.setReadOnly(!file.isWritable)
    created.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        unsaved.add(event.document)
      }
    })
    val doc = file.putUserDataIfAbsent(DOCUMENT_KEY, created)
    if (doc === created) publisher().fileContentLoaded(file, doc)
    return doc
  }

  // kept on the file, so a renamed or moved file keeps its document
  override fun getCachedDocument(file: VirtualFile): Document? = file.getUserData(DOCUMENT_KEY)

  override fun getFile(document: Document): VirtualFile? = document.getUserData(FILE_KEY)

  override fun saveDocument(document: Document) {
    if (document !in unsaved) return
    val file = getFile(document) ?: return
    publisher().beforeDocumentSaving(document)
    // The text is written with "\n" line ends and no byte order mark, whereas the platform writes
    // back the file's detected line separator and byte order mark.
    file.setBinaryContent(document.text.toByteArray(file.charset))
    unsaved.remove(document)
  }

  override fun saveAllDocuments() {
    publisher().beforeAllDocumentsSaving()
    for (document in unsaved.toList()) saveDocument(document)
  }

  override fun isDocumentUnsaved(document: Document) = document in unsaved

  override fun getUnsavedDocuments(): Array<Document> = unsaved.toTypedArray()

  override fun reloadFromDisk(document: Document) {
    val file = getFile(document) ?: return
    document.setText(String(file.contentsToByteArray(), file.charset).replace("\r\n", "\n"))
    unsaved.remove(document)
    publisher().fileContentReloaded(file, document)
  }

  private fun publisher(): FileDocumentManagerListener =
    ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC)

  companion object {
    private val FILE_KEY = Key.create<VirtualFile>("FileDocumentManagerImpl.file")
    private val DOCUMENT_KEY = Key.create<Document>("FileDocumentManagerImpl.document")

    /** Whether reload conflicts between the disk and an unsaved document are asked about; this stand-in asks nothing. */
    @JvmField
    var ourConflictsSolverEnabled = true
  }
}
