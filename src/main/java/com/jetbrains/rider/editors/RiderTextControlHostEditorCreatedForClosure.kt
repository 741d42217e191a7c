/*
 * Suspending callback that polls every 10 ms until the shared project reference reports an open
 * project, then passes the creation event to the host's superEditorCreated. When the patch engine
 * is off and the new editor's document is already shown in a tracked editor, that call is queued
 * through EditorsSynchronizer instead of running at once.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.project.Project
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits until the project is open and then reports the created editor to the host.
 * Without the patch engine, an editor whose document is already opened in another editor
 * is reported only after the project model sync.
 */
internal class RiderTextControlHostEditorCreatedForClosure(
    private val project: AtomicReference<Project?>,
    private val host: RiderTextControlHost,
    private val event: EditorFactoryEvent
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val messageTimeout = 1000L
        var lastTime = -1L
        while (!project.get()!!.isOpen) {
            // The first pass always logs because lastTime starts at -1. After that a message is
            // logged at most once per messageTimeout, so with the 10 ms poll about one iteration
            // in a hundred logs.
            if (lastTime == -1L || System.currentTimeMillis() - lastTime >= messageTimeout) {
                Logger.getInstance(CoroutineScope::class.java).info("Project is not open yet. wait")
                lastTime = System.currentTimeMillis()
            }
            delay(10)
        }
        val syncOnProjectModel = !isPatchEngineEnabled()
        if (syncOnProjectModel) {
            // True when any editor the host already tracks shows the same document object as the
            // new editor.
            val alreadyOpenedPdFiles =
                host.openedEditors.values.map { it.getDocument() }.contains(event.editor.document)
            val updateLambda = { editorCreatedNow(host, event) }
            // A null project reference falls through to the immediate call, so the update still
            // runs even without a project to sync.
            if (alreadyOpenedPdFiles && project.get() != null) {
                project.get()!!.service<EditorsSynchronizer>()
                    .runAfterProjectModelSync(updateLambda)
            } else {
                updateLambda()
            }
        } else {
            host.superEditorCreated(event)
        }
    }
}

private fun editorCreatedNow(host: RiderTextControlHost, event: EditorFactoryEvent) {
    host.superEditorCreated(event)
}
