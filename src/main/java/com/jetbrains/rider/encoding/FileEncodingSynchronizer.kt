/*
 * Mirrors IntelliJ file encodings into the Rider settings model, keyed by absolute
 * system-dependent path. Two listeners feed it: VFS events add or remove per-file entries, and
 * encoding-manager events update the default encoding. initialSync seeds the model with the
 * default charset and expands each folder mapping into entries for the files under it. Writes and
 * removals of fileEncodings use the same path normalization, so the key removeEncoding looks for
 * is the one synchronizeEncoding wrote.
 */
package com.jetbrains.rider.encoding

import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileCopyEvent
import com.intellij.openapi.vfs.VirtualFileEvent
import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFilePropertyEvent
import com.intellij.openapi.vfs.encoding.EncodingManagerListener
import com.intellij.openapi.vfs.encoding.EncodingProjectManager
import com.intellij.openapi.vfs.encoding.EncodingProjectManagerImpl
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter
import com.intellij.openapi.vfs.isFile
import com.intellij.openapi.vfs.toNioPathOrNull
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rider.protocol.protocolHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.charset.Charset

internal class FileEncodingSynchronizer(private val project: Project) {
    /**
     * Null when the file has no NIO path; callers then skip the file.
     */
    private fun VirtualFile.toAbsolutePathString(): String? = this.toNioPathOrNull()?.toAbsolutePath()?.toString()

    private inner class EncodingChangeListener(private val encodingMgr: EncodingProjectManager) :
        VirtualFileListener {
        private fun removeEncoding(file: VirtualFile) {
            val path = file.toAbsolutePathString() ?: return
            val normalizedPath = FileUtil.toSystemDependentName(path)
            // Uses the same absolute, system-dependent form as synchronizeEncoding, so the key
            // matches the one written earlier; a file without a path is ignored.
            settingsModel.fileEncodings.remove(normalizedPath)
        }

        override fun propertyChanged(event: VirtualFilePropertyEvent) {
            val property = event.propertyName
            // Only encoding changes matter; renames and other property events are ignored.
            if ("encoding" != property) {
                //this is not interesting for us
                return
            }
            // A null or non-Charset new value leaves the model unchanged.
            val newCharset = event.newValue as? Charset ?: return
            synchronizeEncoding(event.file, newCharset)
        }

        override fun fileCopied(event: VirtualFileCopyEvent) {
            val file = event.file
            if (!file.isFile) {
                // we are interested only in "real files"
                return
            }
            // A copy event carries no charset, so the copy's encoding is looked up from the
            // manager; a null result leaves the copy without an entry.
            val newCharset = encodingMgr.getEncoding(file, false)
                    ?: return
            synchronizeEncoding(file, newCharset)
        }

        override fun fileDeleted(event: VirtualFileEvent) {
            val deletedFile = event.file
            removeEncoding(deletedFile)
        }
    }

    private fun synchronizeEncoding(file: VirtualFile, encoding: Charset) {
        val path = file.toAbsolutePathString()
        if (path == null) {
            thisLogger().debug("Got a null path for ${file.path}")
            return
        }

        val normalizedPath = FileUtil.toSystemDependentName(path)
        // The BOM flag comes from whether the file currently has a BOM, not from the charset; for
        // example, UTF-8 with a BOM yields UTF8 with utf8Bom true.
        settingsModel.fileEncodings[normalizedPath] = encoding.toDocumentEncoding(file.bom != null)
    }

    private inner class DefaultEncodingChangeListener(private val encodingMgr: EncodingProjectManager) :
        EncodingManagerListener {

        override fun propertyChanged(document: Document?, propertyName: String, oldValue: Any?, newValue: Any?) {
            if ("defaultFilesEncoding" == propertyName) {
                // Reads the charset back from the manager instead of using newValue; the default
                // is always sent without a BOM flag.
                settingsModel.defaultEncoding.set(encodingMgr.defaultCharset.toDocumentEncoding(bom = false))
            }
        }
    }

    fun registerListeners(encodingMgr: EncodingProjectManager) {
        // The adapter lets the per-file listener receive the bulk VFS_CHANGES topic.
        project.messageBus.connect().subscribe(
                VirtualFileManager.VFS_CHANGES,
                BulkVirtualFileListenerAdapter(
                        EncodingChangeListener(encodingMgr)
                )
        )

        project.messageBus.connect().subscribe(
                EncodingManagerListener.ENCODING_MANAGER_CHANGES,
                DefaultEncodingChangeListener(encodingMgr)
        )
    }

    suspend fun initialSync(encodingMgr: EncodingProjectManager) {
        // allMappings is only read from the Impl class; any other manager yields no mappings, so
        // only the default encoding is seeded.
        val mappingsToFolder = (encodingMgr as? EncodingProjectManagerImpl)?.allMappings
                ?: emptyMap()

        // The model is written on the EDT here, as it is in synchronizeInitialMapping.
        withContext(Dispatchers.EDT) {
            settingsModel.defaultEncoding.set(encodingMgr.defaultCharset.toDocumentEncoding(bom = false))
        }

        synchronizeInitialMapping(mappingsToFolder)
    }

    private suspend fun synchronizeInitialMapping(encodings: Map<VirtualFile, Charset>) {
        // Mappings are applied one after another; a file covered by two mappings keeps the
        // encoding of the one iterated last.
        for ((directory, encoding) in encodings) {
            val allChildren = withContext(Dispatchers.IO) {
                // The recursive traversal can visit many files, so it runs on the IO dispatcher
                // rather than the EDT.
                VfsUtil.collectChildrenRecursively(directory)
            }

            withContext(Dispatchers.EDT) {
                allChildren.forEach {
                    // Directories are skipped; only files get entries.
                    if (it.isFile)
                        synchronizeEncoding(it, encoding)
                }
            }
        }
    }

    /**
     * Looked up on the first read or write of the model and reused afterwards.
     */
    private val settingsModel by lazy { project.protocolHost.protocol.settingsModel }
}
