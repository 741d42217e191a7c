/*
 * Shows notification panels from the text control protocol model as warning banners above frontend
 * text editors. When an editor is bound, the listener views the model's notification panel map and
 * has the session's host service build a panel for each entry, giving it that entry's lifetime.
 * Each panel is a holder that keeps its file editor, text control model and model id, so it can
 * later find and undo what was added. Both a link click with closeAfterClick and the end of the
 * lifetime go through closePanel, which removes the banner and then the map entry.
 */
package com.jetbrains.rider.editors.notifications

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.rd.ide.model.NotificationPanelCallbackHyperlinkModel
import com.jetbrains.rd.ide.model.NotificationPanelHyperlinkModel
import com.jetbrains.rd.ide.model.NotificationPanelModel
import com.jetbrains.rd.ide.model.NotificationPanelOpenSettingsHyperlinkModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener

@RiderOnly
open class NotificationPanelHost(val session: ClientAppSession) : LifetimedService() {
    companion object {
        /**
         * The host is a per-session service, so every editor in one client session shares one
         * instance.
         */
        fun getInstance(session: ClientAppSession): NotificationPanelHost = session.service<NotificationPanelHost>()

        private fun closePanelOnTermination(host: NotificationPanelHost, project: Project?, editorNotificationPanelHolder: EditorNotificationPanelModelHolder) = host.closePanel(project, editorNotificationPanelHolder)

        private fun openSettingsFromLink(project: Project?, model: NotificationPanelHyperlinkModel, host: NotificationPanelHost, editorNotificationPanelHolder: EditorNotificationPanelModelHolder) {
            // The cast holds because addHyperlinks only routes links of this type here;
            // configurableId picks the settings page the dialog opens on.
            ShowSettingsUtil.getInstance().showSettingsDialog(project, (model as NotificationPanelOpenSettingsHyperlinkModel).configurableId)

            if (model.closeAfterClick)
                host.closePanel(project, editorNotificationPanelHolder)
        }

        private fun fireCallbackFromLink(model: NotificationPanelHyperlinkModel, host: NotificationPanelHost, project: Project?, editorNotificationPanelHolder: EditorNotificationPanelModelHolder) {
            (model as NotificationPanelCallbackHyperlinkModel).clicked.fire()

            if (model.closeAfterClick)
                host.closePanel(project, editorNotificationPanelHolder)
        }
    }

    class NotificationsHostTextControlListener : FrontendTextControlHostListener {
        override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
            // A null panel map means the editor gets no panels; otherwise view calls back for each
            // entry with a lifetime tied to both that entry and the editor binding.
            editorModel.getNotificationPanels()?.view(lifetime) { panelLifetime, modelId, panel ->
                createHostedPanel(appSession, editor, editorModel, panelLifetime, modelId, panel)
            }
        }

        private fun createHostedPanel(
            session: ClientAppSession,
            editor: Editor,
            model: TextControlModel,
            panelLifetime: Lifetime,
            modelId: Int,
            panel: NotificationPanelModel
        ) {
            getInstance(session).createPanel(panelLifetime, editor, modelId, panel, model)
        }
    }

    /**
     * Carries the editor, model and id with the Swing panel so closePanel can undo both the top
     * component and the map entry from the panel alone.
     */
    protected class EditorNotificationPanelModelHolder
        (val editor: FileEditor, val textControlModel: TextControlModel, val modelId: Int) : EditorNotificationPanel(editor, EditorNotificationPanel.Status.Warning)

    protected open fun createPanel(
        lifetime: Lifetime,
        editor: Editor,
        id: Int,
        notificationPanel: NotificationPanelModel,
        textControlModel: TextControlModel
    ) {
        val fileEditor = TextEditorProvider.getInstance().getTextEditor(editor)
        val project = editor.project

        val editorNotificationPanelHolder = EditorNotificationPanelModelHolder(fileEditor, textControlModel, id)
        editorNotificationPanelHolder.text = notificationPanel.message
        addHyperlinks(project, editorNotificationPanelHolder, notificationPanel.links)

        // Registered before the panel is shown, so the panel is closed whenever its lifetime ends,
        // whether or not it was ever added to an editor.
        lifetime.onTermination {
            closePanelOnTermination(this, project, editorNotificationPanelHolder)
        }

        // With no project the panel is built but never shown, and closePanel likewise skips the
        // removal.
        project?.run {
            FileEditorManager.getInstance(this).addTopComponent(fileEditor, editorNotificationPanelHolder)
        }
    }

    protected open fun addHyperlinks(
        project: Project?,
        panel: EditorNotificationPanelModelHolder,
        links: Array<NotificationPanelHyperlinkModel>
    ) {
        for (link in links) {
            // Link models of any other type get no label and are skipped.
            when (link) {
                is NotificationPanelOpenSettingsHyperlinkModel -> {
                    panel.createActionLabel(link.text, { openSettingsFromLink(project, link, this, panel) }, link.showInIntentionMenu)
                }
                is NotificationPanelCallbackHyperlinkModel -> {
                    panel.createActionLabel(
                        link.text, { fireCallbackFromLink(link, this, project, panel) },
                        link.showInIntentionMenu
                    )
                }
                else -> { }
            }
        }
    }

    protected open fun closePanel(project: Project?, editorNotificationPanelHolder: EditorNotificationPanelModelHolder) {
        project?.run {
            FileEditorManager.getInstance(project).removeTopComponent(editorNotificationPanelHolder.editor, editorNotificationPanelHolder)
        }

        // The containsKey check means a second close, such as the lifetime ending after a click
        // already removed the entry, does not try to remove it again.
        editorNotificationPanelHolder.textControlModel.getNotificationPanels()?.let {
            if (it.containsKey(editorNotificationPanelHolder.modelId))
                it.remove(editorNotificationPanelHolder.modelId)
        }
    }
}
