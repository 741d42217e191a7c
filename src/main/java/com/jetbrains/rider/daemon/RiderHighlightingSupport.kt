/*
 * Decides whether a file gets frontend markup by looking up the single markup adapter factory
 * registered for its file type's language under the adapterFactory extension point.
 */
package com.jetbrains.rider.daemon

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterFactory
import com.jetbrains.rider.platform.SinglePerLanguageExtension

object RiderHighlightingSupport {
    @JvmStatic
    private val extensions = SinglePerLanguageExtension<FrontendMarkupAdapterFactory>("com.intellij.backend.markup.adapterFactory")

    @JvmStatic
    fun isAvailable(file: VirtualFile): Boolean = findFactory(file) != null

    @JvmStatic
    fun findFactory(file: VirtualFile): FrontendMarkupAdapterFactory? =
        findFactory(file.fileType)

    /**
     * A file type that is not a LanguageFileType yields null, so isAvailable returns false for it.
     */
    @JvmStatic
    fun findFactory(fileType: FileType): FrontendMarkupAdapterFactory? =
        (fileType as? LanguageFileType)?.language?.let { extensions.findSingle(it) }
}
