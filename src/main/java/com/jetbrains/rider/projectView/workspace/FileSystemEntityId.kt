/*
 * Identifies a file system entity by its URL plus an exclusion flag, so one URL included and
 * excluded gives two distinct ids.
 */
package com.jetbrains.rider.projectView.workspace

import com.intellij.platform.workspace.storage.SymbolicEntityId
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

data class FileSystemEntityId(
    val url: VirtualFileUrl,
    val exclude: Boolean
) : SymbolicEntityId<FileSystemEntity> {

    /**
     * For example, an excluded URL is shown as the URL text followed by " (excluded)".
     */
    override val presentableName: String
        get() = url.url + (if (exclude) " (excluded)" else "")
}
