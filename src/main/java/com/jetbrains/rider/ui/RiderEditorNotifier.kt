/*
 * Builds an editor notification banner and, optionally, a matching IDE notification, from a
 * configurable set of labelled actions. Callers set the text and flags, define the OK, settings,
 * don't-show-again, hide and custom actions, and then call showNotification, which attaches the
 * banner to the top of a text editor. Every banner built by one instance shares a single nested
 * lifetime. Terminating that lifetime schedules EDT work for each banner and makes every later
 * configure or show call throw. A named key stops the same banner from being added twice to one
 * editor.
 */
package com.jetbrains.rider.ui

import com.intellij.ide.DataManager
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.throwIfNotAlive
import com.jetbrains.rider.coroutines.getScope
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.Nls

class RiderEditorNotifier(
    internal val project: Project,
    private val lifetime: Lifetime? = null
) {
    companion object {
        /**
         * Shared by all instances, so two notifiers with the same keyName get the same Key object
         * and count as the same banner.
         */
        private val keys = ConcurrentHashMap<String, Key<EditorNotificationPanel>>()

        /**
         * A null name gives a null key, which turns off the duplicate check in showNotification.
         */
        private fun getOrCreateKey(name: String?): Key<EditorNotificationPanel>? {
            if (name == null)
                return null

            return keys.getOrPut(name) {
                Key.create<EditorNotificationPanel>(name)
            }
        }

        /**
         * Runs when panelDef terminates, once for each panel built; the block is launched on the
         * EDT in the project's coroutine scope rather than run inside the termination callback.
         */
        private fun onPanelTerminated(
            notifier: RiderEditorNotifier,
            editor: FileEditor,
            panel: EditorNotificationPanel,
            key: Key<EditorNotificationPanel>?
        ) {
            notifier.project.getScope().launch(
                Dispatchers.EDT,
                block = RiderEditorNotifierBuildPanelClosure1x1(notifier, editor, panel, key)
            )
        }

        /**
         * Handles a click on a banner label. Before-handlers run ahead of the action.
         * After-handlers run once the lifetime may already be terminated, so they can see every
         * banner of this notifier being torn down.
         */
        private fun runPanelAction(
            label: ActionLabel,
            notifier: RiderEditorNotifier,
            panel: EditorNotificationPanel) {
            if (label.isPrimary)
                notifier.beforePrimaryActionHandlers.forEach { it() }

            val context = DataManager.getInstance().getDataContext(panel)
            label.action(context)

            if (label.hideAfterExecution) {
                // This ends the whole shared lifetime, not just this panel, so every banner built
                // by this notifier is affected.
                notifier.panelDef.terminate()
            }
            if (label.isPrimary)
                notifier.afterPrimaryActionHandlers.forEach { it() }
        }

        /**
         * Handles a click in the IDE notification. hideAfterExecution is ignored here and the
         * banner lifetime is left alone.
         */
        private fun runNotificationAction(
            label: ActionLabel,
            notifier: RiderEditorNotifier,
            event: AnActionEvent,
            notification: Notification
        ) {
            if (label.isPrimary)
                notifier.beforePrimaryActionHandlers.forEach { it() }

            val context = event.dataContext
            label.action(context)

            // Only "Don't show again" expires the notification
            if (label == notifier.dontShowAgainAction)
                notification.expire()
            if (label.isPrimary)
                notifier.afterPrimaryActionHandlers.forEach { it() }
        }

        /**
         * No-op defaults for the optional action parameters below.
         */
        private fun doNothing(dataContext: DataContext) {}
        private fun doNothingForSettings(dataContext: DataContext) {}
        private fun doNothingForHide(dataContext: DataContext) {}
    }

    /**
     * One clickable action. isPrimary decides whether the before/after primary handlers wrap it,
     * and hideAfterExecution decides whether a banner click ends panelDef.
     */
    private class ActionLabel(
        @NlsContexts.NotificationContent val text: String,
        val isPrimary: Boolean,
        val hideAfterExecution: Boolean,
        val action: (DataContext) -> Unit
    ) {
        companion object {
            fun primary(
                @NlsContexts.NotificationContent text: String,
                hideAfterExecution: Boolean,
                action: (DataContext) -> Unit
            ) = ActionLabel(text, true, hideAfterExecution, action)

            fun secondary(
                @NlsContexts.NotificationContent text: String,
                hideAfterExecution: Boolean,
                action: (DataContext) -> Unit
            ) = ActionLabel(text, false, hideAfterExecution, action)
        }
    }

    /**
     * Name for the duplicate-guard key; leave it null to allow repeated banners on one editor.
     */
    var keyName: String? = null

    @Nls
    var panelText: String? = null

    /**
     * When true, showNotification also posts an IDE notification with the same text and actions.
     */
    var addToEventLog = true

    /**
     * Passed to createActionLabel for every banner label.
     */
    var showInIntentionMenu = false

    /**
     * Nested under the given lifetime, or under the project lifetime if none is given, so ending
     * the parent also ends every banner.
     */
    private val panelDef = (lifetime ?: project.lifetime).createNested()
    val panelLifetime: Lifetime get() = panelDef

    private var beforePrimaryActionHandlers = mutableListOf<() -> Unit>()
    private var afterPrimaryActionHandlers = mutableListOf<() -> Unit>()

    /**
     * Each single-slot action is replaced by a later define call; only customActions accumulate.
     */
    private var okAction: ActionLabel? = null
    private var settingsAction: ActionLabel? = null
    private var dontShowAgainAction: ActionLabel? = null
    private var hideAction: ActionLabel? = null
    private val customActions = mutableListOf<ActionLabel>()

    /**
     * Fails once panelDef is terminated. Calling this directly does not store the panel under the
     * key, so it skips the duplicate guard. Labels appear in this order: OK, custom actions in
     * insertion order, settings, don't show again, hide.
     */
    fun buildPanel(textEditor: FileEditor, key: Key<EditorNotificationPanel>? = null): EditorNotificationPanel {
        panelLifetime.throwIfNotAlive()

        val panel = EditorNotificationPanel()
        panelDef.onTermination {
            onPanelTerminated(this,
                              textEditor,
                              panel,
                              key)
        }

        panelText?.let { panel.setText(it) }

        (listOf<ActionLabel?>(okAction) + customActions + listOf(
            settingsAction,
            dontShowAgainAction,
            hideAction))
            .filterNotNull()
            .forEach { label ->
                panel.createActionLabel(
                    label.text,
                    { runPanelAction(label, this, panel) },
                    showInIntentionMenu)
            }
        return panel
    }

    private fun createNotification(): Notification {
        // A null panelText is replaced so the Notification constructor gets a non-null string.
        val text = panelText ?: ""
        // The hide action is left out here, so the notification offers every banner action except
        // hide.
        val notification = Notification("EditorNotifications",
                                        text,
                                        NotificationType.INFORMATION)
        (listOf<ActionLabel?>(okAction) + customActions + listOf(
            settingsAction,
            dontShowAgainAction))
            .filterNotNull()
            .forEach { label ->
                val action: (AnActionEvent, Notification) -> Unit = { event, n ->
                    runNotificationAction(label, this, event, n)
                }
                notification.addAction(NotificationAction.create(label.text, action))
            }
        return notification
    }

    /**
     * If a key is set and this editor already holds a panel under it, the call returns without
     * adding a banner or a notification. Otherwise the panel is stored under the key before it is
     * added to the editor.
     */
    fun showNotification(textEditor: TextEditor) {
        panelLifetime.throwIfNotAlive()
        val key = getOrCreateKey(keyName)

        if (key != null && textEditor.getUserData(key) != null) {
            return
        }

        val panel = buildPanel(textEditor, key)

        if (key != null)
            textEditor.putUserData(key, panel)

        val fileEditorManager = FileEditorManager.getInstance(project)
        fileEditorManager.addTopComponent(textEditor, panel)

        if (addToEventLog)
            createNotification().notify(project)
    }

    /**
     * Primary and always hides after execution, so clicking OK ends every banner of this notifier.
     */
    fun defineOkAction(@NlsContexts.NotificationContent text: String = RdClientDotnetBundle.message("message.ok.with.that"), action: (DataContext) -> Unit = ::doNothing) {
        panelLifetime.throwIfNotAlive()
        okAction = ActionLabel.primary(text, true, action)
    }

    fun defineSettingsAction(@NlsContexts.NotificationContent text: String = RdClientDotnetBundle.message("message.configure.in.settings"), hideAfterExecution: Boolean, action: (DataContext) -> Unit) {
        panelLifetime.throwIfNotAlive()
        settingsAction = ActionLabel.secondary(text, hideAfterExecution, action)
    }

    /**
     * Opens the given settings page with the filter first, then runs the caller's action with the
     * same context.
     */
    fun defineSettingsAction(
        @NlsContexts.NotificationContent text: String = RdClientDotnetBundle.message("message.configure.in.settings"), pageId: String, filter: String, hideAfterExecution: Boolean,
        action: (DataContext) -> Unit = ::doNothingForSettings
    ) {
        panelLifetime.throwIfNotAlive()
        settingsAction = ActionLabel.secondary(text, hideAfterExecution) { context ->
            ShowSettingsUtilImpl.showSettingsDialog(project, pageId, filter)
            action(context)
        }
    }
    /**
     * Always hides after execution. In the IDE notification it is the only action that expires the
     * notification.
     */
    fun defineDontShowAgainAction(@NlsContexts.NotificationContent text: String = RdClientDotnetBundle.message("message.dont.show.again"), action: (DataContext) -> Unit) {
        panelLifetime.throwIfNotAlive()
        dontShowAgainAction = ActionLabel.secondary(text, true, action)
    }

    fun defineHideAction(@NlsContexts.NotificationContent text: String = "\u2a09", action: (DataContext) -> Unit = ::doNothingForHide) {
        panelLifetime.throwIfNotAlive()
        hideAction = ActionLabel.secondary(text, true, action)
    }

    /**
     * Custom actions are primary, so the before/after handlers run around them as well as around
     * OK.
     */
    fun addCustomAction(@NlsContexts.NotificationContent text: String, hideAfterExecution: Boolean, action: (DataContext) -> Unit) {
        panelLifetime.throwIfNotAlive()
        customActions.add(ActionLabel.primary(text, hideAfterExecution, action))
    }

    /**
     * Handlers accumulate and run in registration order for each primary click, in both the banner
     * and the IDE notification.
     */
    fun onBeforePrimaryAction(handler: () -> Unit) {
        panelLifetime.throwIfNotAlive()
        beforePrimaryActionHandlers.add(handler)
    }

    fun onAfterPrimaryAction(handler: () -> Unit) {
        panelLifetime.throwIfNotAlive()
        afterPrimaryActionHandlers.add(handler)
    }
}
