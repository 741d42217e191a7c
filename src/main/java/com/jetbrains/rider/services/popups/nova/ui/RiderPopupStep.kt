/*
 * Adapts a PopupViewModel to the platform's list popup step API, so a standard list popup can show
 * and drive the view model's items. Items are read from the view model's list model, and every
 * change there is forwarded to the registered popup listeners. Choosing an item either schedules
 * it for execution through the filters cascade under a nested lifetime, or fires an expand
 * request. In the expand case it returns an async step that completes once the submenu arrives and
 * its list model is synced. Speed-search text is pushed into the list model's search host, and the
 * popup's size from before filtering is restored when the filter is cleared.
 */
package com.jetbrains.rider.services.popups.nova.ui

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.ListPopupStepEx
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseStep
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.popup.async.AsyncPopupStep
import com.intellij.ui.popup.list.FilterableListPopupStep
import com.intellij.util.PlatformUtils
import com.intellij.util.ui.EmptyIcon
import com.intellij.util.ui.StatusText
import com.jetbrains.rd.ui.bindable.ViewRegistry
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.assertAlive
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rider.services.popups.nova.ItemExpandedEventArgs
import com.jetbrains.rider.services.popups.nova.PopupItem
import com.jetbrains.rider.services.popups.nova.PopupViewModel
import com.jetbrains.rider.services.popups.nova.impl.DefaultPopupListModel
import com.jetbrains.rider.services.popups.nova.isEnabled
import com.jetbrains.rider.services.popups.nova.isExpandable
import com.jetbrains.rider.services.popups.nova.isWithGroupHeaderAbove
import com.jetbrains.rider.services.popups.nova.isWithSeparatorAbove
import org.jetbrains.concurrency.AsyncPromise
import java.awt.Dimension
import javax.swing.Icon
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

class RiderPopupStep(private val viewModel: PopupViewModel) : BaseStep<PopupItem>(), ListPopupStepEx<PopupItem>, FilterableListPopupStep<PopupItem> {
    companion object {
        /**
         * Checks that the view model's lifetime is still alive and then fires the item into the
         * cascade's execute signal. The nested definition created in onChosen is terminated only
         * after that, so a failed assertion stops before firing or terminating anything.
         */
        private fun executeItem(item: PopupItem, step: RiderPopupStep, definition: LifetimeDefinition) {
            val logger = Logger.getInstance(RiderPopupStep::class.java)
            logger.trace("Execute '${item.displayName}' item...")

            step.viewModel.lifetime.assertAlive()
            step.viewModel.listModel.filtersCascade.incomingExecute.fire(item)
            definition.terminate()
        }

        /**
         * Assumes the submenu's list model is a DefaultPopupListModel, and completes the promise
         * when its synced flag is true within the submenu's lifetime.
         */
        private fun awaitSubMenuSynced(promise: AsyncPromise<PopupStep<*>>, args: ItemExpandedEventArgs) = (args.subMenu.listModel as DefaultPopupListModel).synced
            .whenTrue(args.subMenuLifetime) { completeSubMenuPromise(promise, args, it) }

        private fun completeSubMenuPromise(promise: AsyncPromise<PopupStep<*>>, args: ItemExpandedEventArgs, it: Lifetime) {
            promise.setResult(RiderPopupStep(args.subMenu))
        }
    }

    /**
     * Records the popup size when a filter first becomes non-empty and shrinks the popup back to
     * it after the filter is cleared.
     */
    private class PopupSizePreserver(private val step: RiderPopupStep) {
        private var originalSize: Dimension? = null

        /**
         * Trace: the filter goes from empty to "a" at 300x200, so 300x200 is stored. The popup
         * grows to 350x200 while filtering, and clearing the filter sets it back to 300x200. A
         * popup that got smaller keeps its size, and the stored size is never reset, so later
         * filter sessions reuse it.
         */
        fun preserve(filter: String?) {
            val popup = getPopup()
            if (popup == null) {
                val logger = Logger.getInstance(PopupSizePreserver::class.java)
                logger.error("Can not get popup from $step")
                return
            }

            val size = popup.size
            val originalSizeLocal = originalSize
            if (!filter.isNullOrEmpty() && originalSizeLocal == null) {
                originalSize = size
            }

            if (filter.isNullOrEmpty() && originalSizeLocal != null) {
                if (size.width > originalSizeLocal.width || size.height > originalSizeLocal.height) {
                    popup.size = originalSizeLocal
                }
            }
        }

        /**
         * The popup is found only when exactly one listener is registered and it is a JBPopup; no
         * listeners or several give null.
         */
        private fun getPopup(): JBPopup? {
            val listener = step.listeners.singleOrNull()
            return listener as? JBPopup
        }
    }

    /**
     * Filled by addListener and removeListener. Every list model change is sent to each entry, and
     * the size preserver also uses this list to find the popup.
     */
    private val listeners = ArrayList<ListPopupStep.ListPopupModelListener>()

    val synced = (viewModel.listModel as DefaultPopupListModel).synced

    private val sizePreserver = PopupSizePreserver(this)

    /**
     * Any insertion, removal or content change in the list model becomes onModelChanged on every
     * registered listener.
     */
    init {
        viewModel.listModel.addListDataListener(object : ListDataListener {
            override fun intervalAdded(e: ListDataEvent) = notifyModelListeners()

            override fun intervalRemoved(e: ListDataEvent) = notifyModelListeners()

            override fun contentsChanged(e: ListDataEvent) = notifyModelListeners()
        })
    }

    override fun getTextFor(value: PopupItem) = "<html>${value.displayName}</html>"

    override fun getIconFor(value: PopupItem): Icon? {
        // Items without an icon get an empty placeholder when any item has one, so texts stay aligned
        if (value.icon != null) return value.icon

        // The cascade's output may not exist yet, in which case no placeholder is used. For items
        // [A with icon, B without], B gets a 16-pixel empty icon.
        val valueOrNull = viewModel.listModel.filtersCascade.outputItems.valueOrNull as List<PopupItem>?
        if (valueOrNull?.any { it.icon != null } == true) return EmptyIcon.ICON_16

        return null
    }

    /**
     * Disabled items stay selectable when they can expand, so their submenus can still open.
     */
    override fun isSelectable(value: PopupItem) = value.isEnabled || value.isExpandable

    override fun getDefaultOptionIndex(): Int {
        return 0
    }

    override fun setEmptyText(emptyText: StatusText) = Unit

    override fun getTooltipTextFor(value: PopupItem) = value.tooltipText

    override fun getSecondaryTextFor(t: PopupItem): Nothing? = null

    /**
     * When an item has both flags set, the plain separator wins over the group header.
     */
    override fun getSeparatorAbove(value: PopupItem): ListSeparator? = when {
        value.isWithSeparatorAbove -> ListSeparator()
        value.isWithGroupHeaderAbove -> ListSeparator(value.groupHeaderTextAbove)
        else -> null
    }

    override fun hasSubstep(selectedValue: PopupItem) = selectedValue.isExpandable

    /**
     * A title exists only when the caption's registered view is a SimpleColoredComponent, whose
     * toString is used; with no caption or another view type it is null.
     */
    override fun getTitle() = viewModel.caption.value?.let {
        val view = ViewRegistry.getInstance().getView(it, viewModel.lifetime)
        if (view is SimpleColoredComponent) view.toString() else null
    }

    override fun canceled() {
        viewModel.terminateModel()
    }

    /**
     * A non-expandable item always goes to the final step, whether or not it is enabled or
     * finalChoice is set. An expandable item executes only when it is enabled and finalChoice is
     * true, and expands otherwise.
     */
    override fun onChosen(selectedValue: PopupItem, finalChoice: Boolean): PopupStep<*>? = when {
        (finalChoice && selectedValue.isEnabled) || !selectedValue.isExpandable -> {
            Logger.getInstance(RiderPopupStep::class.java).trace("Schedule final step for '${selectedValue.displayName}' item...")
            // Nested under the eternal lifetime rather than the popup's, so it ends only when
            // executeItem terminates it.
            val definition = Lifetime.Eternal.createNested()
            viewModel.prolongForExecuting(definition)
            doFinalStep { executeItem(selectedValue, this, definition) }
        }
        else -> {
            Logger.getInstance(RiderPopupStep::class.java).trace("Expand '${selectedValue.displayName}'...")
            val promise = AsyncPromise<PopupStep<*>>()
            // The one-shot subscription is made before the expand signal is fired, so an
            // itemExpanded raised during the fire is still caught.
            viewModel.itemExpanded.adviseOnce(Lifetime.Eternal) { awaitSubMenuSynced(promise, it) }
            viewModel.listModel.filtersCascade.incomingExpand.fire(selectedValue)

            AsyncPopupStep(promise)
        }
    }

    override fun isSpeedSearchEnabled() = true

    override fun updateFilter(filter: String?) {
        // Search is active only for a non-empty filter, and a null filter is stored as an empty
        // string.
        viewModel.listModel.searchHost.isActive.value = !filter.isNullOrEmpty()
        viewModel.listModel.searchHost.inputString.set(filter ?: "")

        sizePreserver.preserve(filter)
    }

    /**
     * Display text and tail text are joined by a space, so "Build" with tail "Ctrl+F9" gives
     * "Build Ctrl+F9"; with no tail, the string ends in a space.
     */
    override fun getIndexedString(value: PopupItem) = "${value.displayName.text} ${value.tailText?.text ?: ""}"

    /**
     * Returns a copy of the list model's items at call time, so later model changes do not show up
     * in it.
     */
    override fun getValues(): List<PopupItem> {
        val result = ArrayList<PopupItem>()
        for (i in 0 until viewModel.listModel.size) result.add(viewModel.listModel.getElementAt(i))
        return result
    }

    override fun addListener(listener: ListPopupStep.ListPopupModelListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: ListPopupStep.ListPopupModelListener) {
        listeners.remove(listener)
    }

    override fun isAutoSelectionEnabled() = !PlatformUtils.isCidr()

    private fun notifyModelListeners() {
        for (listener in listeners) {
            listener.onModelChanged()
        }
    }
}
