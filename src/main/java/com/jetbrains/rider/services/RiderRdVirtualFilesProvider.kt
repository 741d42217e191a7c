/*
 * Resolves protocol document ids to virtual files, handling frontend document ids through the
 * project's document binding service and leaving other ids to the base provider. Creating a file
 * first opens a backend command session on each frontend session, then creates the file through
 * the base provider and finishes every session afterwards, whether creation succeeds or throws.
 */
package com.jetbrains.rider.services

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdclient.client.getFrontendSessions
import com.jetbrains.rdclient.services.RdVirtualFilesProvider
import com.jetbrains.rider.document.RdCommandService
import com.jetbrains.rider.document.RiderDocumentBindingService
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.projectView.VfsBackendRequester
import java.io.File

class RiderRdVirtualFilesProvider : RdVirtualFilesProvider(), VfsBackendRequester {
    // Frontend documents are looked up by the path bound to them
    override fun findVirtualFile(documentId: RdDocumentId): VirtualFile? {
        if (documentId is RdFrontendDocumentId) {
            val project = documentId.projectId.toProject()
            val documentBindingService = RiderDocumentBindingService.getInstance(project)
            // A document with no bound path yields null instead of a file.
            val documentPath = documentBindingService.tryGetPath(documentId) ?: return null
            // Passing true lets the lookup refresh the file system when the file is not yet known.
            return VfsUtil.findFileByIoFile(File(documentPath), true)
        }

        return super.findVirtualFile(documentId)
    }

    override fun tryCreateVirtualFile(documentId: RdDocumentId): VirtualFile? {
        if (documentId is RdFrontendDocumentId) {
            val project = documentId.projectId.toProject()
            val documentBindingService = RiderDocumentBindingService.getInstance(project)
            // Unlike findVirtualFile, this uses getPath rather than tryGetPath.
            val documentPath = documentBindingService.getPath(documentId)
            // Calls the overridden createVirtualFile, so frontend documents also get the command
            // sessions wrapped around creation.
            return createVirtualFile(documentPath)
        }

        return super.tryCreateVirtualFile(documentId)
    }


    override fun createVirtualFile(path: String): VirtualFile? {
        val sessions = getFrontendSessions(application)

        // map runs eagerly, so all sessions are started before the base creation begins.
        val commandTokens = sessions
                .map { session ->
                    val backendRdService = RdCommandService.getInstance(session)
                    backendRdService.startSessionIfThereIsCommandFromBackend()
                }

        try {
            return super.createVirtualFile(path)
        } finally {
            // Running in finally makes every token finish even when creation throws.
            for (token in commandTokens) {
                token.finish()
            }
        }
    }
}
