/*
 * Builds and shows a bulb popup menu from several model factories. showPopupMenu runs each
 * factory's asynchronous model creation in turn under a nested lifetime. If any models result and
 * the editor and project are still alive, it hands them to showItemsInMenu, which wires the
 * collected items into a PopupViewModel and sorts them by model weight unless search is active. It
 * also adds a filter that marks separators between adjacent items. The returned PopupMenu handle
 * reports visibility and closes the menu by ending that shared lifetime.
 */
package com.jetbrains.rider.intentions.altEnter

import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.util.application
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rider.protocol.protocol
import com.jetbrains.rider.services.popups.nova.PopupItem
import com.jetbrains.rider.services.popups.nova.PopupItemStyle
import com.jetbrains.rider.services.popups.nova.PopupListModel
import com.jetbrains.rider.services.popups.nova.PopupMenus
import com.jetbrains.rider.services.popups.nova.PopupViewModel
import com.jetbrains.rider.services.popups.nova.ShowFlags
import com.jetbrains.rider.services.popups.nova.impl.PopupItemsFilterBase
import com.jetbrains.rider.services.popups.nova.impl.RiderModalPopupCookie
import com.jetbrains.rider.services.popups.nova.layouter.PopupLayouterSource
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import java.util.Comparator
import java.util.EnumSet

open class RiderPopupMenuController {
    companion object {
        private val LOG = Logger.getInstance(RiderPopupMenuController::class.java)
    }

    /**
     * Creates a popup menu from the models of the given factories and shows it once they are calculated.
     */
    fun showPopupMenu(
            project: Project,
            editor: EditorEx,
            handlers: List<BulbMenuModelFactory>,
            layouterFactory: () -> PopupLayouterSource,
            showFlags: EnumSet<ShowFlags> = EnumSet.of(ShowFlags.DO_NOTHING_IF_NO_ITEMS),
            customizePopup: ((PopupViewModel, ListPopupImpl) -> Unit)? = null): PopupMenu? {
        val editorEditorImpl = editor as? EditorImpl
        // Tie the menu to the editor's disposable so it ends with the editor, falling back to the
        // project lifetime when the editor is not an EditorImpl.
        val menuLifetime = (editorEditorImpl?.disposable?.createLifetime()) ?: project.lifetime
        var popupMenu: PopupMenuImpl? = null
        // Everything below lives in a nested lifetime that close() or an early exit terminates;
        // popupMenu is assigned before any model finishes, so the caller always gets a handle
        // back.
        menuLifetime.createNested { lifetime ->
            popupMenu = PopupMenuImpl(lifetime)
            // Folds the factories into a sequential promise chain: each create starts only after
            // the previous one resolved, and null models are skipped, so with three factories
            // where the second yields null the result is a two-element list in factory order.
            handlers.fold(resolvedPromise(emptyList())) { allModels: Promise<List<PopupModel>?>, handler: BulbMenuModelFactory ->
                allModels.thenAsync { currentModels: List<PopupModel>? ->
                    val promise: Promise<PopupModel?> = handler.create(lifetime, editor, project)
                    promise.then { newModel ->
                        if (newModel != null)
                            // Builds a new list instead of mutating the previous step's list.
                            currentModels!!.toMutableList().also {
                                it.add(newModel)
                            }
                        else
                            currentModels
                    }
                }
            }.onProcessed { modelList: List<PopupModel>? ->
                if (project.isDisposed || editor.isDisposed ||
                        modelList == null || modelList.isEmpty()) {
                    // Terminating the nested lifetime cancels anything bound to it, so the handle
                    // returned to the caller then reports not visible.
                    lifetime.terminate()
                    if (project.isDisposed || editor.isDisposed) {
                        if (LOG.isTraceEnabled) {
                            LOG.trace("Editor/Project is disposed.")
                        }
                    } else if (modelList == null) {
                        if (LOG.isTraceEnabled) {
                            LOG.trace("Popup view model model list's null.")
                        }
                    } else if (modelList.isEmpty()) {
                        if (LOG.isTraceEnabled) {
                            LOG.trace("Popup view model model list's empty.")
                        }
                    } else {
                        if (LOG.isTraceEnabled) {
                            LOG.trace("Calculation is rejected.")
                        }
                    }
                } else {
                    // The flag is true only while showItemsInMenu runs; the finally clears it even
                    // if that call throws.
                    popupMenu!!.setVisible(true)

                    try {
                        showItemsInMenu(
                            lifetime,
                            modelList,
                            layouterFactory(),
                            editor,
                            project,
                            showFlags,
                            customizePopup)
                    } finally {
                        popupMenu!!.setVisible(false)
                    }
                }
            }
        }
        return popupMenu
    }

    interface PopupMenu {
        val isVisible: Boolean

        fun close()
    }

    /**
     * Visibility needs both the flag and a live lifetime, so a terminated menu always reads as
     * hidden; every member asserts it is called on the dispatch thread.
     */
    private class PopupMenuImpl(private val lifetimeDefinition: LifetimeDefinition) : PopupMenu {
        private var myVisible = false

        override val isVisible: Boolean
            get() {
                application.assertIsDispatchThread()
                return myVisible && lifetimeDefinition.isAlive
            }

        fun setVisible(value: Boolean) {
            application.assertIsDispatchThread()
            myVisible = value
        }

        override fun close() {
            application.assertIsDispatchThread()
            lifetimeDefinition.terminate()
        }
    }


    /**
     * The order is: stream collected items into viewModel.itemKeys, attach each model, add the
     * separator filter, set the layouter, then show. Any throwable is logged and ends the lifetime
     * so nothing bound to it stays alive.
     */
    private fun showItemsInMenu(
        definition: LifetimeDefinition,
        list: List<PopupModel>,
        layouter: PopupLayouterSource,
        editor: EditorEx,
        project: Project,
        showFlags: EnumSet<ShowFlags>,
        customizePopup: ((PopupViewModel, ListPopupImpl) -> Unit)?) {
        LOG.debug("Show popup menu.")
        try {
            val popupMenus = PopupMenus.getInstance()
            val viewModel = PopupViewModel(definition, project, null)
            val viewModelListModel: PopupListModel = viewModel.listModel
            val popupModelItemsCollector = PopupModelTopLevelItemsCollector.getInstance()
            val bulbMenuModelList = list.filterIsInstance<BulbMenuModel>()
            val bulbMenuItemsComparator = BulbMenuItemComparator(bulbMenuModelList)
            popupModelItemsCollector.collectItems(definition, editor, list)
                .map {
                    // While search is active the collector's order is kept; otherwise items are
                    // sorted by descending weight.
                    if (viewModelListModel.searchHost.isActive.value)
                        return@map it
                    else
                        return@map it.sortedWith(bulbMenuItemsComparator)
                }
                .flowInto(definition, viewModel.itemKeys)
            list.forEach { it.attachTo(definition, viewModel) }
            viewModelListModel.filtersCascade.filters.add(PopupItemsPreprocessor(definition, viewModelListModel, bulbMenuModelList, LOG))
            viewModel.popupLayouterSource = layouter

            // The modal cookie is enabled only when at least one model reports a modal context.
            RiderModalPopupCookie.using(list.any { it.isModalContext() }, project.protocol, definition) {
                popupMenus.show(viewModel, showFlags, customizePopup)
            }
        } catch (e: Throwable) {
            LOG.error(e)
            definition.terminate()
        }
    }

    /**
     * Two items of the same kind compare equal, so the stable sortedWith keeps their collected
     * order. Otherwise each item must get a weight from exactly one model, since single throws on
     * zero or several matches.
     */
    private class BulbMenuItemComparator(private val models: List<BulbMenuModel>) : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            if (o1 is RdPopupMenuModelItem && o2 is RdPopupMenuModelItem
                    || o1 is IntentionActionWithTextCaching && o2 is IntentionActionWithTextCaching)
                return 0

            val intValue1 = models.mapNotNull { it.getWeight(o1) }.single()
            val intValue2 = models.mapNotNull { it.getWeight(o2) }.single()
            // Negated so higher weights come first: weights 5 and 2 give -(1) = -1, placing the
            // weight-5 item first.
            return -intValue1.compareTo(intValue2)
        }
    }

    /**
     * Passes input items through to the output unchanged as a list, after adding separator styles
     * to them in place when search is not active.
     */
    private class PopupItemsPreprocessor(lifetime: Lifetime,
                                         popupListModel: PopupListModel,
                                         private val models: List<BulbMenuModel>,
                                         private val logger: Logger) : PopupItemsFilterBase() {
        init {
            inputItems.flowInto(lifetime, myOutputItems) { items ->
                if (!popupListModel.searchHost.isActive.value) insertSeparators(models, items)

                items
            }
        }

        private fun insertSeparators(models: List<BulbMenuModel>, sortedItems: List<PopupItem>) {
            // With zero or one item there is no pair to separate.
            if (sortedItems.size <= 1)
                return

            var prevItem = sortedItems.first()
            sortedItems.subList(1, sortedItems.size).forEach { curItem ->
                val curModel = curItem.key
                val prevModel = prevItem.key

                if (curModel is RdPopupMenuModelItem && prevModel is RdPopupMenuModelItem
                        || curModel is IntentionActionWithTextCaching && prevModel is IntentionActionWithTextCaching) {
                    // For two items of the same kind exactly one model must answer; single throws
                    // if none or several do.
                    val separators = models.mapNotNull { it.shouldInsertSeparator(prevModel, curModel) }
                    val separateCur = separators.single()
                    if (separateCur) {
                        curItem.style.add(PopupItemStyle.WithSeparatorAbove)
                    }
                }
                    // Items of different kinds are always separated.
                else if (curModel is IntentionActionWithTextCaching && prevModel is RdPopupMenuModelItem
                        || curModel is RdPopupMenuModelItem && prevModel is IntentionActionWithTextCaching) {
                    curItem.style.add(PopupItemStyle.WithSeparatorAbove)
                }
                else {
                    // Logs instead of throwing, so the remaining pairs are still processed and
                    // prevItem still advances.
                    logger.error("Unexpected items type: current item type=${curModel.javaClass.simpleName}; prev item type=${prevModel.javaClass.simpleName}.")
                }

                prevItem = curItem
            }
        }
    }
}
