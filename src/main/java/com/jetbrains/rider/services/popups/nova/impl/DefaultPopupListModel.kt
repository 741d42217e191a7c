/*
 * Keeps a Swing list model in step with the list of items produced by the filter cascade, and
 * tracks which item is selected. Each new output list is compared with the current contents
 * through ModelDiff. The resulting commands edit the list through addToModel, addAllToModel and
 * removeRangeFromModel, and they shift the selected index as they go. The selected index flows
 * into commitSelectedIndex and selectedItem. A commit is posted on a Swing Alarm: the first one
 * runs at once and later ones are coalesced after DELAY. The commit fires commitModel, repaints
 * the list and sets synced. Execute, expand and delete commands are forwarded from the selected
 * item into the cascade's incoming signals.
 */
package com.jetbrains.rider.services.popups.nova.impl

import com.intellij.ide.util.gotoByName.ModelDiff
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.CollectionListModel
import com.intellij.util.Alarm
import com.jetbrains.rd.platform.util.getApplicationOrNull
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.adviseEternal
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rider.services.popups.nova.PopupItem
import com.jetbrains.rider.services.popups.nova.PopupItemsFiltersCascade
import com.jetbrains.rider.services.popups.nova.PopupListModel
import com.jetbrains.rider.services.popups.nova.SearchHost
import com.jetbrains.rider.services.popups.nova.isClosableOnExecute
import com.jetbrains.rider.services.popups.nova.isEnabled
import com.jetbrains.rider.services.popups.nova.isExpandable
import com.jetbrains.rider.services.popups.nova.isWithActions
import kotlin.jvm.internal.Ref
import kotlin.math.min

class DefaultPopupListModel(lifetime: Lifetime) :
    CollectionListModel<PopupItem>(),
    PopupListModel,
    ModelDiff.Model<PopupItem> {

    companion object {
        private val LOG = Logger.getInstance(DefaultPopupListModel::class.java)

        /**
         * Delay in milliseconds before a commit runs, for every commit except the first.
         */
        private const val DELAY = 100

        /**
         * The ref holds the first-time flag shared by all calls from init. When createDiffCmds
         * returns null, nothing is applied or committed and the flag stays as it was.
         */
        private fun applyItemsDiff(model: DefaultPopupListModel, ref: Ref.BooleanRef, lifetime: Lifetime, list: List<PopupItem>) {
            val cmds = ModelDiff.createDiffCmds(model as ModelDiff.Model<Any>, model.internalList.toTypedArray(), list.toTypedArray()) ?: return
            var newSelection = model.selectedIndex.value
            for (cmd in cmds) {
                // Each command moves the index as its insertion or removal moves that row; a null
                // selection stays null.
                newSelection = newSelection?.let { cmd.translateSelection(it) }
                cmd.apply()
            }
            // The translated index is kept only while it is in range and its item has actions.
            // Otherwise findNextIndex starting from -1 with Any picks index 0, or null when the
            // list is empty.
            val newSelectedIndex = newSelection
                ?.takeIf { it in 0 until model.size && model.internalList[it].isWithActions }
                ?: model.findNextIndex(-1, ItemDirection.Forward, EndBehavior.Stop, AllowedItems.Any)
            model.selectedIndex.value = newSelectedIndex
            if (newSelectedIndex != null) {
                // apply eagerly so that the selected item matches the new contents
                model.mySelectedItem.value = model.getElementAt(newSelectedIndex)
            }
            // Fired explicitly so that listeners hear the selection after every diff, including
            // when the index value itself did not change.
            model.myCommitSelectedIndex.fire(newSelectedIndex)

            // the first update is committed immediately, later ones are delayed and coalesced
            model.deferredUpdate.cancelAllRequests()
            model.deferredUpdate.addRequest({
                fireModelCommitted(lifetime, model)
            }, if (ref.element) 0 else DELAY, if (getApplicationOrNull() != null) ModalityState.defaultModalityState() else null)
            // Cleared after the first diff, so later commits wait DELAY.
            ref.element = false
        }

        private fun fireModelCommitted(lifetime: Lifetime, model: DefaultPopupListModel) {
            // The commit can run after the model's lifetime ended, and in that case it does
            // nothing.
            if (lifetime.isNotAlive) return
            model.myCommitModel.fire()

            model.fireContentsChanged(
                model,
                0,
                model.size
            )

            model.synced.set(true)
        }

        /**
         * When the cascade stops being busy, the selection resets to the first item, or to null
         * for an empty list.
         */
        private fun onBusyChanged(model: DefaultPopupListModel, isBusy: Boolean) {
            if (!isBusy) {
                // make sure that the selection is recalculated after
                // this full update
                val elementsCount = model.internalList.size

                if (elementsCount < 0) {
                    return
                }

                model.selectedIndex.value =
                    model.findNextIndex(-1, ItemDirection.Forward, EndBehavior.Stop, AllowedItems.Any)
            }
        }

        /**
         * Returns null for a null or out-of-range index, so selectedItem clears instead of
         * throwing.
         */
        private fun itemAtIndex(model: DefaultPopupListModel, index: Int?) = if (index != null && index in 0 until model.size) model.getElementAt(index) else null

        /**
         * A failure in a subscriber is logged rather than propagated, so the caller still reports
         * the item as executed.
         */
        private fun fireExecuteItem(model: DefaultPopupListModel, target: PopupItem) {
            try {
                model.filtersCascade.incomingExecute.fire(target)
            } catch (e : Throwable) {
                LOG.error(e)
            }
        }
    }

    // Signals:
    // 1. Fired once the list contents have been committed
    private val myCommitModel = Signal.Void()

    override val commitModel: ISource<Unit>
        get() = myCommitModel

    // 2. Fired with the selected index whenever the selection changes
    private val myCommitSelectedIndex = Signal<Int?>()

    override val commitSelectedIndex: ISource<Int?>
        get() = myCommitSelectedIndex

    /**
     * Each next() ends the lifetime that the previous call returned.
     */
    private val searchHostLifetimes = SequentialLifetimes(lifetime)

    override var searchHost: SearchHost = DefaultSearchHost(searchHostLifetimes.next()) // initial mode: all text

        set(newSearchHost) {
            // Ends the lifetime handed out for the previous host. The new host has its pending
            // input committed at once.
            searchHostLifetimes.next()

            field = newSearchHost
            field.commitPendingChanges()
        }

    val synced = Property(false) // becomes true once the first update has been committed

    override val filtersCascade: PopupItemsFiltersCascade = PopupItemsFiltersCascadeImpl(lifetime)

    /**
     * Index into this model; null means nothing is selected.
     */
    override val selectedIndex: IProperty<Int?> = Property<Int?>(null)

    private val mySelectedItem = Property<PopupItem?>(null)

    override val selectedItem = mySelectedItem as IPropertyView<PopupItem?>

    /**
     * Shared by every commit, so cancelAllRequests in applyItemsDiff also drops a commit that is
     * still waiting.
     */
    private val deferredUpdate = Alarm(Alarm.ThreadToUse.SWING_THREAD)

    init {
        // Pending input is flushed before the cascade output is subscribed to.
        searchHost.commitPendingChanges()

        val firstTime = Ref.BooleanRef()
        firstTime.element = true
        // Subscribed without a lifetime; a commit that arrives late is stopped by the lifetime
        // check in fireModelCommitted instead.
        filtersCascade.outputItems.adviseEternal { list ->
            applyItemsDiff(this, firstTime, lifetime, list)
        }

        // once the cascade is no longer busy, recalculate the selection
        filtersCascade.isBusy.advise(lifetime) {
            onBusyChanged(this, it)
        }

        // fire commitSelectedIndex each time we receive another selectedIndex
        selectedIndex.flowInto(lifetime, myCommitSelectedIndex)

        // keep the selected item in sync with the selected index
        selectedIndex.flowInto(lifetime, mySelectedItem) {itemAtIndex(this, it)}
    }

    /**
     * Pending input is committed first, so the selection reflects the latest search. A disabled
     * item is expanded instead, and the result of that expansion is returned. An item that closes
     * on execute is handed to the hook rather than run now. The method returns false when nothing
     * is selected or when an exception is logged.
     */
    override fun executeSelectedItem(registerPostponedExecutionHook: (() -> Unit) -> Unit): Boolean = try {
        searchHost.commitPendingChanges()
        selectedItem.value?.let { target ->
            if (!target.isEnabled) {
                expandSelectedItem() // does searchHost.commitPendingChanges() anyway
            } else {
                val executeAction = { fireExecuteItem(this, target) }
                if (target.isClosableOnExecute) {
                    registerPostponedExecutionHook(executeAction)
                } else {
                    executeAction()
                }
                true
            }
        } ?: false
    } catch (e : Throwable) {
        LOG.error(e)
        false
    }

    /**
     * Returns true only when a selected, expandable item was sent to incomingExpand.
     */
    override fun expandSelectedItem() : Boolean = try {
        searchHost.commitPendingChanges()
        selectedItem.value?.let { target ->
            if (!target.isExpandable)
                false
            else {
                filtersCascade.incomingExpand.fire(target)
                true
            }
        } ?: false
    } catch (e : Throwable) {
        LOG.error(e)
        false
    }

    override fun deleteSelectedItem() : Boolean = try {
        selectedItem.value?.let {
            filtersCascade.incomingDelete.fire(it)
            true
        } ?: false
    } catch (e : Throwable) {
        LOG.error(e)
        false
    }

    override fun addToModel(idx: Int, element: PopupItem) {
        // An index past the end appends; for example, with size 3 and idx 5 the item is added at
        // 3.
        add(min(idx, size), element)
    }

    override fun addAllToModel(index: Int, elements: List<PopupItem>) {
        addAll(min(index, size), elements)
    }

    override fun removeRangeFromModel(start: Int, end: Int) {
        // Nothing is removed when start is at or past the end. The end index is clamped to the
        // last item; for example, with size 4, start 2 and end 10 this calls removeRange(2, 3).
        if (start < size && !isEmpty()) removeRange(start, min(end, size - 1))
    }

    // utils //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    enum class EndBehavior {
        WrapAround,
        Stop
    }

    enum class ItemDirection {
        Forward,
        Backward
    }

    enum class AllowedItems {
        Any,
        WithActionsOnly
    }

    /**
     * Steps from originalIndex in the given direction to the next allowed index. With Stop it
     * returns null on passing an end; with WrapAround it continues from the other end. A list of
     * one item always gives 0, regardless of which items are allowed.
     */
    private fun findNextIndex(
            originalIndex: Int,
            direction: ItemDirection,
            endBehavior: EndBehavior,
            allowedItems: AllowedItems
    ) : Int? {
        val actualDir = direction

        if (internalList.size == 0)
            return null

        if (internalList.size == 1)
            return 0

        // For originalIndex assume all 3 values:
        // -1, [0..internalList.size), internalList.size. Map them to [0..internalList.size) using the direction
        var current = when {
            // A valid index is used as is. An out-of-range index starts just before the first item
            // (Forward) or just after the last item (Backward).
            originalIndex in 0 until internalList.size -> originalIndex
            actualDir == ItemDirection.Forward -> -1
            else -> internalList.size
        }

        // At most size steps. With wrap-around and a valid start, the last step lands back on
        // originalIndex itself.
        repeat(internalList.size) {
            current += if (actualDir == ItemDirection.Forward) 1 else -1

            // fit borders according to endBehavior
            if (current !in 0 until internalList.size) {
                current = when(endBehavior) {
                    EndBehavior.Stop -> return null
                    EndBehavior.WrapAround -> if (actualDir == ItemDirection.Forward) 0 else internalList.size-1
                }
            }

            when(allowedItems) {
                AllowedItems.Any -> return current
                AllowedItems.WithActionsOnly -> if (internalList[current].isWithActions) return current
            }
        }

        // If no allowed item is found, the original index is kept when it is valid. For example,
        // with size 4, start 3, Forward, WrapAround and no items with actions, the result is 3.
        return if (originalIndex in 0 until internalList.size) originalIndex else null
    }

}
