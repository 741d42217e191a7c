/*
 * Shows a backend-driven Alt+Enter popup menu in place of the inherited intention hint when an
 * IdeBackend exists and does not ask for the IDEA menu; otherwise it falls back to the inherited
 * behaviour. invoke wraps the inherited flow so the intentions UI is not hidden while it runs.
 * showIntentionHint goes through createAndShowPopup, which collects bulb menu model factories,
 * builds show flags and hands a layouter factory and a configuration callback to showPopupMenu.
 * That callback wires in the optional intention preview, usage tracking tied to the popup model's
 * lifetime, and an Alt+Enter key binding inside the popup.
 */
package com.jetbrains.rider.intentions.altEnter

import com.intellij.codeInsight.daemon.impl.IntentionsUI
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.PreviewHandler
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.use
import com.intellij.psi.PsiFile
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.getFileTypeByName
import com.jetbrains.rider.services.popups.nova.PopupItem
import com.jetbrains.rider.services.popups.nova.PopupViewModel
import com.jetbrains.rider.services.popups.nova.ShowFlags
import com.jetbrains.rider.services.popups.nova.layouter.PopupLayouterSource
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.util.EnumSet
import javax.swing.AbstractAction
import javax.swing.JList

class RiderShowIntentionActionsHandler : ShowIntentionActionsHandler() {

    /**
     * The companion extends RiderPopupMenuController, so its members can be called unqualified
     * from instance methods, and LOG is shared by every instance.
     */
    companion object : RiderPopupMenuController() {
        private val LOG = Logger.getInstance(RiderShowIntentionActionsHandler::class.java)
    }

    /**
     * use disposes the handle once super.invoke returns or throws, which ends the suppression.
     * When the UI is not a DotNetIntentionsUI, an empty disposable is used so use always has
     * something to close.
     */
    override fun invoke(project: Project, editor: Editor, psiFile: PsiFile) {
        // Suppress hiding of the intentions UI while the handler runs
        (IntentionsUI.getInstance(project).let {
            (it as? DotNetIntentionsUI)?.suppressHide()
        } ?: Disposer.newDisposable()).use {
            super.invoke(project, editor, psiFile)
        }
    }


    @Suppress("UnstableApiUsage")
    override fun showIntentionHint(
        project: Project,
        editor: Editor,
        file: PsiFile,
        showFeedbackOnEmptyMenu: Boolean
    ) {
        // Passing a null point and a null customization leaves placement to the layouter and
        // applies no caller tweaks.
        createAndShowPopup(project, editor, file, null, null, showFeedbackOnEmptyMenu)
    }

    @Suppress("UnstableApiUsage")
    fun createAndShowPopup(
        project: Project,
        e: Editor,
        file: PsiFile,
        relativePoint: RelativePoint?,
        listPopupCustomization: ((ListPopup) -> Unit)?,
        showFeedbackOnEmptyMenu: Boolean
    ): RiderPopupMenuController.PopupMenu? {
        LOG.debug("Execute alt-enter action.")
        // The cast makes EditorEx a precondition; any other Editor fails here with a
        // ClassCastException.
        val editor = e as EditorEx

        val solution = IdeBackend.tryGetInstance(project)
        // A null return tells callers that no custom menu exists, because the inherited hint
        // handled the request.
        if (solution == null || solution.useIdeaAltEnterMenu()) {
            super.showIntentionHint(project, editor, file, showFeedbackOnEmptyMenu)
            return null
        }

        val menuModelFactories =
            AltEnterActionsExtension
                .getBulbMenuModelFactoriesFor(project, editor, file)

        if (menuModelFactories.isEmpty()) {
            LOG.warn("No one alt-enter handler was registered.")
            super.showIntentionHint(project, editor, file, showFeedbackOnEmptyMenu)
            return null
        }

        // The registry key adds ALWAYS_SHOW_SEARCH alongside DO_NOTHING_IF_NO_ITEMS; it does not
        // replace it.
        val flags = EnumSet.of(ShowFlags.DO_NOTHING_IF_NO_ITEMS)
        if (Registry.`is`("rider.altEnter.search.field.show")) {
            flags.add(ShowFlags.ALWAYS_SHOW_SEARCH)
        }

        // The layouter is passed as a lambda, so it is only built when showPopupMenu asks for it,
        // using the same relativePoint, which may be null.
        return showPopupMenu(
            project,
            editor,
            menuModelFactories,
            layouterFactory = { createAltEnterLayouter(project, editor, relativePoint) },
            showFlags = flags
        ) { model, popup ->
            configurePopup(listPopupCustomization, project, editor, model, popup)
        }
    }

    private fun createAltEnterLayouter(
        project: Project,
        editor: EditorEx,
        relativePoint: RelativePoint?
    ): PopupLayouterSource =
        RiderAltEnterLayouter.createLayouter(project, editor, relativePoint)

    @Suppress("UnstableApiUsage")
    private fun configurePopup(
        listPopupCustomization: ((ListPopup) -> Unit)?,
        project: Project,
        editor: EditorEx,
        popupModel: PopupViewModel,
        popup: ListPopupImpl
    ) {
        // The caller's customization runs first, so the preview listener and the key action below
        // are added on top of whatever it sets.
        listPopupCustomization?.invoke(popup)
        // When the registry flag is off, no PreviewHandler is created and no beforeShown listener
        // is attached.
        val previewFunction = if (Registry.`is`("rider.intention.preview")) {
            val previewFunction = { x: Any? ->
                calculatePreviewInfo(popupModel, editor, x as PopupItem?)
            }
            PreviewHandler(project, popup, PopupItem::class.java) { x ->
                previewFunction(x)
            }
        } else {
            null
        }

        previewFunction?.let { previewHandler ->
            popup.addListener(object : JBPopupListener {
                override fun beforeShown(event: LightweightWindowEvent) {
                    // Calling this in beforeShown makes the preview appear together with the
                    // popup, not on the first selection change.
                    previewHandler.showInitially()
                }
            })
        }

        // Usage statistics: from the menu's opening to its close is one search session
        val tracker = GotoActionMenuTracker(project, editor)
        tracker.searchStarted()
        // pattern keeps the previous search text, so patternChanged gets both the old and the new
        // value. For example, typing from "ab" to "abc" reports ("ab", "abc"), and then pattern
        // becomes "abc".
        var pattern = popupModel.listModel.searchHost.inputString.value
        popupModel.listModel.searchHost.inputString.change.advise(popupModel.lifetime) { tracker.patternChanged(pattern, it); pattern = it }
        popupModel.selectedItemKey.change.advise(popupModel.lifetime) { tracker.selectionChanged() }
        // A click reports the selected index, or -1 when there is no selection.
        popupModel.itemClicked.advise(popupModel.lifetime) {
            tracker.searchEnded(SearchEndType.ITEM_EXECUTED, popupModel.listModel.selectedIndex.value ?: -1)
        }
        // This reports a cancellation with index -1 when the popup model's lifetime terminates.
        popupModel.lifetime.onTermination { tracker.searchEnded(SearchEndType.CANCELLED, -1) }

        // Alt+Enter inside the popup confirms the current selection
        popup.registerAction("handleAltEnterSelection", KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                // The synthetic event carries the Alt mask and the original timestamp, so
                // handleSelect sees the same modifiers as the real keystroke.
                val keyEvent = createPopupSelectEvent(popup.list, e.`when`)
                popup.handleSelect(true, keyEvent)
            }
        })
    }

    /**
     * A KEY_PRESSED event carries no character, so the char is CHAR_UNDEFINED.
     */
    private fun createPopupSelectEvent(list: JList<*>, `when`: Long): KeyEvent =
        KeyEvent(list, KeyEvent.KEY_PRESSED, `when`, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED)

    /**
     * A null item returns EMPTY at once. Otherwise the calling thread blocks in a cancellable wait
     * until the model has computed the preview for the item's key.
     */
    @Suppress("UnstableApiUsage")
    private fun calculatePreviewInfo(
        model: PopupViewModel,
        editor: EditorEx,
        item: PopupItem?
    ): IntentionPreviewInfo =
        if (item == null) IntentionPreviewInfo.EMPTY
        else runBlockingCancellable {
            model.calculateIntentionPreviewInfo(item.key) {
                resolveFileType(editor)
            }
        }

    /**
     * Documents whose name maps to no known file type are previewed as plain text.
     */
    private fun resolveFileType(editor: EditorEx): FileType = editor.document.getFileTypeByName() ?: FileTypes.PLAIN_TEXT
}
