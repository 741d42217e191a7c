// Stand-in for the host platform's FileDocumentManager: the one document of each text file, loaded from and saved to disk.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.vfs.VirtualFile

abstract class FileDocumentManager {
  abstract fun getDocument(file: VirtualFile): Document?
  abstract fun getCachedDocument(file: VirtualFile): Document?
  abstract fun getFile(document: Document): VirtualFile?
  abstract fun saveDocument(document: Document)
  abstract fun saveAllDocuments()
  abstract fun isDocumentUnsaved(document: Document): Boolean
  abstract fun getUnsavedDocuments(): Array<Document>
  abstract fun reloadFromDisk(document: Document)

  /** Reloads the loaded documents of [files] from disk, those the registered vetoers allow. */
  open fun reloadFiles(vararg files: VirtualFile) = files.forEach { file ->
    getCachedDocument(file)?.takeIf { d -> FileDocumentSynchronizationVetoer.EP_NAME.extensionList.all { it.mayReloadFileContent(file, d) } }?.let { reloadFromDisk(it) }
  }

  /** Saves [document] as it is; this host strips nothing when saving. */
  open fun saveDocumentAsIs(document: Document) = saveDocument(document)

  companion object {
    @JvmStatic
    fun getInstance(): FileDocumentManager = ApplicationManager.getApplication().getService(FileDocumentManagerImpl::class.java)
  }
}

/** Told around saves and reloads of documents; subscribed on the application's message bus. */
interface FileDocumentManagerListener {
  fun beforeDocumentSaving(document: Document) {}
  fun beforeAllDocumentsSaving() {}
  fun fileContentReloaded(file: VirtualFile, document: Document) {}
  fun fileContentLoaded(file: VirtualFile, document: Document) {}

  companion object {
    @JvmField
    val TOPIC: com.intellij.util.messages.Topic<FileDocumentManagerListener> =
      com.intellij.util.messages.Topic(FileDocumentManagerListener::class.java)
  }
}
