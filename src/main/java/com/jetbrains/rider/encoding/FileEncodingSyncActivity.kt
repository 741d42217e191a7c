/*
 * Runs at project startup: attaches a FileEncodingSynchronizer's listeners to the project encoding
 * manager, then pushes the current encodings once.
 */
package com.jetbrains.rider.encoding

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.encoding.EncodingProjectManager

class FileEncodingSyncActivity : ProjectActivity {

    override suspend fun execute(project: Project) {
        val encodingMgr = EncodingProjectManager.getInstance(project)

        val synchronizer = FileEncodingSynchronizer(project)
        // Listeners are registered before the initial sync, so changes made meanwhile still reach
        // the model.
        synchronizer.registerListeners(encodingMgr!!)
        // Sync initial state
        synchronizer.initialSync(encodingMgr)
    }
}
