/*
 * Hosts protocol-driven popup menus as IntelliJ list popups for a project and keeps a registry of
 * anchor components keyed by string. showPopup flattens the model's items into FrontendPopupItem
 * entries and wraps them in a FrontendListPopupStep. For the given lifetime it rebuilds the list
 * whenever the model's items change. Selection changes are written back to the model's
 * selectedItem. The popup is shown only after the focused data context resolves, at a screen
 * point, at the mouse pointer, or at a position derived from that context. Anchors registered by
 * callers are handed out once to subclasses through tryTakeAnchorComponent.
 */
package com.jetbrains.rider.services.popups

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.ui.popup.list.ListPopupModel
import com.intellij.util.getBestPopupPosition
import com.jetbrains.ide.model.popups.PopupInteractionModel
import com.jetbrains.ide.model.popups.RdMousePositionContext
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSelection
import com.jetbrains.ide.model.popups.RdPopupWindowContextBase
import com.jetbrains.ide.model.popups.RdScreenPositionPopupWindowContext
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.util.idea.LifetimedProjectComponent

import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Point

import javax.swing.JComponent
import javax.swing.JList
import javax.swing.SwingConstants
import javax.swing.event.ListSelectionEvent

/**
 * Shared by the popup classes in this package, including FrontendListPopupStep.
 */
internal val logger = Logger.getInstance(FrontendPopupModelHost::class.java)

abstract class FrontendPopupModelHost(project: Project) : LifetimedProjectComponent(project) {
    companion object {
        private fun updateSelection(model: RdPopupMenuModel, e: ListSelectionEvent) {
            val modelItems = model.items.valueOrNull ?: return
            // The selection carries the items version, so the receiver can tell which item list
            // the index belongs to. The index is the selected item's position in the model's items,
            // separators counted, as FrontendListPopupStep sends on execution.
            val selected = (e.source as? JList<*>)?.selectedValue as? FrontendPopupItem
            // A null index is sent when nothing is selected or the selected value is not a
            // FrontendPopupItem.
            model.selectedItem.set(RdPopupSelection(selected?.let { modelItems.value.indexOf(it.model) }, modelItems.version))
        }

        @Suppress("UNCHECKED_CAST")
        private fun refreshItems(list: ListPopupImpl, popupHost: FrontendPopupModelHost, it: RdPopupMenuModelItems) {
            val modelItems = it.value
            val popupItems = list.listStep.values
            // The step's own value list is cleared and refilled in place, then the Swing list
            // model is resynced, so the open popup shows the new items without being recreated.
            popupItems.clear()
            popupHost.collectPopupItems(modelItems, popupItems as MutableList<FrontendPopupItem>)
            (list.list.model as ListPopupModel<*>).syncModel()
            list.content.let { content ->
                content.preferredSize = null
                val size = content.preferredSize
                content.preferredSize = size
                list.size = size
                list.moveToFitScreen()
            }
        }

        private fun showPopupWhenContextReady(popupHost: FrontendPopupModelHost, popup: ListPopupImpl, popupModel: RdPopupMenuModel, context: DataContext?) {
            // A null context, as when the focus context could not be obtained, leaves the popup
            // unshown.
            if (context == null) return
            popupHost.showPopupAt(popup, popupModel.context, context);
        }
    }

    private val idToAnchor = HashMap<String, JComponent>()

    fun registerAnchorComponent(key: String, anchor: JComponent) {
        if (logger.isTraceEnabled)
            logger.trace("registerAnchorComponent {$key}, anchor {$anchor}@{${anchor.hashCode()}}")

        // Re-registering a key replaces the stored component; an error is logged only if the new
        // component differs from the previous one.
        val oldAnchor = idToAnchor.put(key, anchor)
        if (oldAnchor != null && oldAnchor != anchor) {
            logger.error("idToAnchor: already contains component: $key and it differs from the passed one")
        }
    }

    protected fun tryTakeAnchorComponent(key: String): JComponent? {
        var anchor: JComponent? = idToAnchor[key]
        if (logger.isTraceEnabled)
            logger.trace("tryTakeAnchorComponent {$key}, anchor {$anchor}@{${anchor?.hashCode()}}")
        // Taking removes the entry, so each registration can be taken only once; a missing key
        // logs an error and returns null.
        if (anchor != null) {
            idToAnchor.remove(key)
        } else {
            logger.error("idToAnchor: failed to find component by key: $key")
        }

        return anchor
    }

    protected open fun showPopup(identity: Int, lifetime: Lifetime, rdPopupModel: RdPopupMenuModel, interactionModel: PopupInteractionModel) {
        val popupItems = mutableListOf<FrontendPopupItem>()
        val modelItems = rdPopupModel.items.valueOrNull?.value

        if (modelItems != null)
            collectPopupItems(modelItems, popupItems)

        val popupStep = FrontendListPopupStep(project, rdPopupModel, popupItems, identity, interactionModel)

        val popup: ListPopupImpl = JBPopupFactory.getInstance().createListPopup(popupStep) as ListPopupImpl

        // Item updates rebuild the popup only until the lifetime ends.
        rdPopupModel.items.advise(lifetime) { it: RdPopupMenuModelItems ->
            refreshItems(popup, this, it)
        }

        rdPopupModel.footer?.let { popup.setAdText(it, SwingConstants.LEFT) }
        popup.addListSelectionListener {
            updateSelection(rdPopupModel, it)
        }

        val context = DataManager.getInstance().dataContextFromFocusAsync
        context.onProcessed {
            showPopupWhenContextReady(this, popup, rdPopupModel, it)
        }
    }

    private fun showPopupAt(popup: ListPopupImpl, modelContext: RdPopupWindowContextBase, dataContext: DataContext) {
        // Screen and mouse contexts need a focused component or most recently focused window. The
        // mouse case also needs a non-headless environment and pointer info. When these fail, or
        // for any other context, the popup falls back to the best position for the data context.
        when (modelContext) {
            is RdScreenPositionPopupWindowContext -> {
                val windowManager = WindowManagerEx.getInstanceEx()
                val frame = windowManager.getFocusedComponent(project) ?: windowManager.mostRecentFocusedWindow
                if (frame != null) {
                    val point = Point(modelContext.x, modelContext.y)
                    popup.showInScreenCoordinates(frame, point)
                    return
                }
            }
            is RdMousePositionContext -> {
                val windowManager = WindowManagerEx.getInstanceEx()
                val frame = windowManager.getFocusedComponent(project) ?: windowManager.mostRecentFocusedWindow
                val mouseLocation = if (frame == null || GraphicsEnvironment.isHeadless()) null else MouseInfo.getPointerInfo()?.location
                if (frame != null && mouseLocation != null) {
                    popup.showInScreenCoordinates(frame, mouseLocation)
                    return
                }
            }
        }

        popup.show(getBestPopupPosition(dataContext))
    }

    private fun collectPopupItems(modelItems: List<RdPopupMenuModelItem>, popupItems: MutableList<FrontendPopupItem>) {
        // A run of separators keeps only its last one, attached to the next real item, and a
        // trailing separator is dropped: A, sep1, sep2, B, C, sep3 yields A, then B with sep2
        // above it, then C.
        var lastSeparator: RdPopupMenuModelItem? = null
        for (item in modelItems) {
            if (item.isSeparator) {
                lastSeparator = item
                continue
            }
            popupItems.add(FrontendPopupItem(item, lastSeparator))
            lastSeparator = null
        }
    }
}
