/*
 * Wraps a backend popup menu model in the frontend popup contract, so the editor's intention menu
 * can show, run and expand the items the backend supplies. The backend list can contain separator
 * entries, but only the other entries are exposed as keys; a separator shows up only as a style
 * flag on the item below it. Running an item is forwarded to the backend, timed, and reported to
 * usage statistics. Expanding an item sends a request and builds a nested model of this same kind
 * for the submenu. Selection changes are batched through a queue bound to this model's lifetime.
 */
package com.jetbrains.rider.intentions.altEnter

import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionsCollectorImpl
import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionsEventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.events.ObjectEventData
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.FusAwareAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.Alarm
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.jetbrains.ide.model.popups.RdExpandSubmenuRequest
import com.jetbrains.ide.model.popups.RdPopupMenuModelBase
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.platform.protocol.pumpProtocolQueue
import com.jetbrains.rd.platform.util.getApplicationOrNull
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.ui.util.RichText
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rd.util.reactive.setValue
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.getLanguage
import com.jetbrains.rdclient.util.idea.ui.toRichText
import com.jetbrains.rider.actions.RiderActionsOverrider
import com.jetbrains.rider.editors.getPsiFile
import com.jetbrains.rider.services.popups.expandSubmenu
import com.jetbrains.rider.services.popups.nova.ItemExpandedEventArgs
import com.jetbrains.rider.services.popups.nova.PopupItem
import com.jetbrains.rider.services.popups.nova.PopupItemStyle
import com.jetbrains.rider.services.popups.nova.PopupViewModel
import com.jetbrains.rider.util.idea.syncFromBackend
import java.util.EnumSet

/**
 * The class is open so a delegate can wrap it. Terminating lifetimeDef ends this model's
 * subscriptions and disposes its selection queue.
 */
open class ReSharperPopupModel(val project: Project,
                               val editor: Editor?,
                               protected val backend: IdeBackend,
                               protected val lifetimeDef: LifetimeDefinition,
                               internal val menuModel: RdPopupMenuModelBase) : PopupModel {

    internal val lifetime: Lifetime get() = lifetimeDef.lifetime

    internal val menuItems: IOptPropertyView<RdPopupMenuModelItems> get() = menuModel.items

    /**
     * Separator entries are dropped here, so every key handed to describeItem, executeItem or
     * expandItem is a real item.
     */
    override val items: IOptPropertyView<List<Any>>
        get() = menuItems.map { it.value.filter { item -> !item.isSeparator } }

    /**
     * Scans the full backend list, separators included, and checks the entry just before the item.
     * For [A, separator, B], B sits at index 2, so index 1 is checked and the result is true. The
     * item must be in the current list, and the list must already have a value, or valueOrThrow
     * throws.
     */
    protected fun shouldInsertSeparatorAbove(item: RdPopupMenuModelItem): Boolean {
        val items = menuItems.valueOrThrow.value
        val curIndex = items.indexOf(item)
        assert(curIndex != -1)
        val separatorIndex = Math.max(0, curIndex - 1)
        return items[separatorIndex].isSeparator // for the first item the index is clamped to 0
    }

    /**
     * Returns null for any key that is not a backend menu item, so foreign keys get no
     * presentation.
     */
    override fun describeItem(key: Any): PopupItem? {
        if (key !is RdPopupMenuModelItem) {
            return null
        }

        val rdItem = key

        val text = rdItem.text
        // The rich text is built against the list background colour, so its highlighting suits the
        // popup's background.
        val richText = text.toRichText(UIUtil.getListBackground())

        val icon = rdItem.icon?.fromModel()

        val optionalIcon = rdItem.optionalIcon?.fromModel()

        val shortcut = shortcutText(rdItem)?.text

        val optionalText = rdItem.optionalText?.toRichText(UIUtil.getListBackground())

        // Every item closes the popup when it runs. The expandable, enabled and separator flags
        // are added only when they apply.
        val styles = EnumSet.of(PopupItemStyle.ClosableOnExecute)
        if (rdItem.canExpand) {
            styles.add(PopupItemStyle.Expandable)
        }
        if (rdItem.isEnabled) {
            styles.add(PopupItemStyle.Enabled)
        }
        if (shouldInsertSeparatorAbove(rdItem)) {
            styles.add(PopupItemStyle.WithSeparatorAbove)
        }

        return PopupItem(rdItem, icon, richText, shortcut, optionalText, optionalIcon, rdItem.typeKey,
                    rdItem.tooltip ?: "", null, null, *styles.toTypedArray())
    }

    /**
     * Null at any step gives no shortcut: no action id, no mapped shortcuts, or an empty list.
     * Only the first shortcut is shown.
     */
    private fun shortcutText(item: RdPopupMenuModelItem): RichText? {
        return item.actionId
                ?.let { RiderActionsOverrider.instance.getShortcutsByReSharperId(it) }
                ?.shortcuts
                ?.firstOrNull()
                ?.let { KeymapUtil.getShortcutText(it) }
                ?.let { AltEnterPresentationUtils.applyShortcutStyle(it) }
    }

    override fun isModalContext(): Boolean {
        return menuModel.modal
    }

    override fun executeItem(key: Any) {
        val item = key as? RdPopupMenuModelItem ?: return

        // The display text is built lazily, so it is only computed when no mapped action id
        // exists. The click is logged only when some id resolves.
        resolveActionId(item) { item.text.toRichText(UIUtil.getListBackground()) }?.let {
            RiderAltEnterUsageCollector.logBlessedActionClick(project, it)
        }

        // The timing covers only the backend execution call, so the recorded duration includes the
        // time spent waiting on the backend.
        val start = System.nanoTime()
        menuModel.executeItem.syncFromBackend(item.itemId, backend, lifetime)
        // Integer division truncates, so 2,499,999 ns is recorded as 2 ms.
        val millis = (System.nanoTime() - start) / 1_000_000

        recordInvocation(item, millis)
    }

    /**
     * Maps the item's ReSharper action id to the corresponding frontend action id.
     *
     * If there is no such mapping, falls back to looking up the item's display text
     * in the legacy action collection.
     */
    private inline fun resolveActionId(item: RdPopupMenuModelItem, lazyDisplayText: () -> RichText): String? {
        // The primary path goes from the backend action id, to a frontend action, to that action's
        // registered id. If any link is missing, the result is null.
        val fromCollection = item.actionId
                ?.let { RiderActionsOverrider.instance.getActionByReSharperId(it) }
                ?.let { ActionManager.getInstance().getId(it) }
        if (fromCollection != null) {
            return fromCollection
        }

        // This should never happen.
        val displayText = lazyDisplayText().text
        val legacy = ourLegacyBlessedActions[displayText]
        if (legacy != null) {
            Logger.getInstance(ReSharperPopupModel::class.java).error(
                    "Cannot determine the action id for the popup menu item \"$displayText\" (backend id = ${item.actionId}, frontend id = $legacy), " +
                    "but can get it from the legacy action collection. " +
                    "Make sure the RdPopupMenuModelItem is constructed properly by the backend."
            )
            return legacy
        }

        // A null here makes executeItem skip the click log.
        return null
    }

    /**
     * Usage is recorded only when the item has a backend action id that maps to a frontend action.
     * The legacy title map is not used here.
     */
    private fun recordInvocation(item: RdPopupMenuModelItem, durationMillis: Long) {
        val actionId = item.actionId ?: return
        val action = RiderActionsOverrider.instance.getActionByReSharperId(actionId) ?: return
        val event = editor?.let {
            // The event is built only when an editor exists. It takes that editor's data context,
            // so the editor must be an EditorEx for the cast to succeed.
            AnActionEvent.createFromInputEvent(null, "IntentionMenu", null, (it as EditorEx).dataContext)
        }
        ActionsCollectorImpl.recordActionInvoked(project, action, event) { items ->
            val language = editor?.let { getLanguage(it) }
            // The file language is reported when it is known. When it is unknown or plain text,
            // the PSI file's language is reported as well, and that may be null.
            if (language != null) items.add(EventFields.CurrentFile.with(language))
            if (language == null || language == PlainTextLanguage.INSTANCE) {
                val hostingLanguage = editor?.getPsiFile()?.language
                items.add(EventFields.Language.with(hostingLanguage))
            }
            // Extra usage data needs both an action that supplies it and an event to pass to it.
            if (action is FusAwareAction && event != null) {
                val additionalUsageData: List<EventPair<*>> = action.getAdditionalUsageData(event)
                items.add(ActionsEventLogGroup.ADDITIONAL.with(ObjectEventData(additionalUsageData)))
            }
        }
    }

    override fun expandItem(args: ItemExpandedEventArgs) {
        val subMenu = args.subMenu
        val subMenuLifetime = args.subMenuLifetime
        val key = args.key
        if (key !is RdPopupMenuModelItem) {
            return
        }

        val popupMenuModelItem = key
        // Only the first registered delegate that accepts the item may wrap the submenu model.
        // With none, the plain model is used.
        val delegate = PopupModelDelegate.EP_NAME.extensionList.firstOrNull { it.applicable(popupMenuModelItem) }

        val request = RdExpandSubmenuRequest(popupMenuModelItem.itemId)
        // The expand request is bound to the submenu's lifetime, so it is withdrawn when the
        // submenu closes.
        menuModel.expandSubmenu().setValue(subMenuLifetime, request)

        // This nested lifetime ends as soon as the submenu model is ready. That marks the submenu
        // as opened, and test mode uses it to stop pumping.
        val expandedItemChildrenDefinition = subMenuLifetime.createNested()

        request.submenu.viewNotNull(subMenuLifetime) { lt: Lifetime, menuModel: RdPopupMenuModelBase ->
            menuModel.isPrepared.whenTrue(lt) { lt ->
                expandedItemChildrenDefinition.terminate()
                // Each prepared submenu model gets its own child model on a lifetime nested inside
                // the preparation lifetime. That child shares this model's project, editor and
                // backend.
                val popupModel = ReSharperPopupModel(project, editor, backend, lt.createNested(), menuModel).let { delegate?.wrapModel(it) ?: it }
                popupModel.attachTo(lt, subMenu)
                // The submenu's keys follow the child model's filtered items for as long as the
                // prepared state lasts.
                popupModel.items.flowInto(lt, subMenu.itemKeys)
            }
        }

        if (getApplicationOrNull()?.isUnitTestMode == true) {
            // Pump the protocol queue only until the submenu has been opened.
            backend.protocol.scheduler.asRdDispatcher.pumpProtocolQueue(expandedItemChildrenDefinition.lifetime)
        }
    }

    /**
     * The queue runs updates on the Swing thread after 100 ms. It is disposed together with this
     * model's lifetime.
     */
    private val updateSelectionQueue = MergingUpdateQueue(
            "ReSharperPopupViewModelContributor::updateSelection",
            MERGING_TIME_SPAN_MS,
            true,
            MergingUpdateQueue.ANY_COMPONENT,
            lifetime.createNestedDisposable(),
            null,
            Alarm.ThreadToUse.SWING_THREAD).also {
        // Because the timer restarts on each add, a burst of selection changes flushes only after
        // a 100 ms pause.
        it.setRestartTimerOnAdd(true)
    }

    override fun onSelectedItemChanged(key: Any?) {
        // Every selection change, including null, is queued rather than sent at once, so fast
        // keyboard moves are batched by the queue.
        updateSelectionQueue.queue(SendSelectionUpdate(key, this))
    }

    companion object {
        /**
         * The batching delay for selection updates, in milliseconds.
         */
        private const val MERGING_TIME_SPAN_MS = 100

        /**
         * Maps ReSharper item titles to IDEA action ids as a fallback
         * solution when the backend does not supply the corresponding
         * ReSharper action id.
         */
        private val ourLegacyBlessedActions = mapOf(
                "Refactor This…" to "Refactorings.QuickListPopupAction",
                "Navigate To…" to "ReSharperNavigateTo",
                "Generate Code…" to "Generate",
                "Inspect This…" to "InspectThis",
                "Step Over" to "StepOver",
                "Force Step Over" to "ForceStepOver",
                "Step Into" to "StepInto",
                "Smart Step Into" to "SmartStepInto",
                "Step Out" to "StepOut",
                "Skip to Cursor" to "JumpToStatement",
                "Run to Cursor" to "RunToCursor",
                "Run to Cursor Non-Stop" to "ForceRunToCursor",
        )
    }
}
