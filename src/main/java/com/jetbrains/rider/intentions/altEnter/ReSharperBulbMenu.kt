/*
 * Adapts a backend popup menu model to the bulb menu view. It wires the view model's execute,
 * submenu, caption and preview hooks to the backend model, then lets the base class attach the
 * rest. Backend items run the default way, while any other key closes the popup by ending its
 * lifetime and pumping the protocol queue. Item styles are adjusted, and weights and separators
 * come from the backend item kind.
 */
package com.jetbrains.rider.intentions.altEnter

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.popups.RdPopupMenuModelBase
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.rd.ide.model.ImageSourceIconModel
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.platform.protocol.pumpProtocolQueue
import com.jetbrains.rd.ui.bindable.wrap
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdclient.daemon.highlighters.gutterMarks.getWeightBy
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rider.actions.patchSynchronizationEngine.RiderIgnoreProvider
import com.jetbrains.rider.protocol.protocol
import com.jetbrains.rider.services.popups.nova.PopupItem
import com.jetbrains.rider.services.popups.nova.PopupItemStyle
import com.jetbrains.rider.services.popups.nova.PopupViewModel

class ReSharperBulbMenu(
    project: Project,
    editor: Editor,
    backend: IdeBackend,
    lifetimeDef: LifetimeDefinition,
    menuModel: RdPopupMenuModelBase,
    private val handshakeLifetime: Lifetime
) : ReSharperPopupModel(project, editor, backend, lifetimeDef, menuModel), BulbMenuModel {

    /**
     * Returning false lets the view execute the item itself. Returning true means this handler has
     * already closed the popup.
     */
    private fun handleBeforeExecute(key: Any?): Boolean {
        // handle actions the default way
        if (key is RdPopupMenuModelItem) {
            return false
        }

        // terminate the popup
        lifetimeDef.terminate()

        // process the RD signals that happen after terminating the lifetime
        project.protocol.scheduler.asRdDispatcher.pumpProtocolQueue(handshakeLifetime)

        return true
    }

    override fun attachTo(lifetime: Lifetime, viewModel: PopupViewModel) {
        viewModel.beforeExecuteClosableKey.advise(lifetime, ::handleBeforeExecute)

        viewModel.itemExpanded.advise(lifetime) {
            // For the lifetime of each expanded submenu, the submenu's before-execute keys are
            // forwarded into the expanded item's model.
            it.subMenu.beforeExecuteClosableKey.flowInto(it.subMenuLifetime, it.model.beforeExecuteClosableKey)
        }

        menuModel.toolbar.caption.flowInto(lifetime, viewModel.caption) { it?.wrap() }

        // Only backend items get a preview, fetched by item id through a suspending call. Any
        // other key yields null.
        viewModel.calculateModelPreview = { key ->
            if (key !is RdPopupMenuModelItem) null
            else menuModel.previewItemFetchingFileType.startSuspending(key.itemId)
        }

        super.attachTo(lifetime, viewModel)
    }

    override fun describeItem(key: Any): PopupItem? {
        val data = super.describeItem(key) ?: return null
        if (isIgnoredAiItem(key as? RdPopupMenuModelItem)) {
            // ignored AI items are shown as disabled
            data.style.remove(PopupItemStyle.Enabled)
        }
        // Separator and group-header styles are dropped here. Separators between backend items
        // come from shouldInsertSeparator instead.
        data.style.remove(PopupItemStyle.WithSeparatorAbove)
        data.style.remove(PopupItemStyle.WithGroupHeaderAbove)
        return data
    }

    private fun isIgnoredAiItem(item: RdPopupMenuModelItem?): Boolean {
        if (item == null) return false
        val model = editor ?: return false
        val file = model.virtualFile ?: return false
        val icon = item.icon as? ImageSourceIconModel
        val icon2 = icon?.iconNameStringId
        // For example, an item whose icon id starts with "AI", shown in a file the ignore provider
        // reports as ignored, gives true. A missing editor, file, project or provider gives false.
        return icon2 != null && icon2.startsWith("AI") && model.project?.service<RiderIgnoreProvider>()?.isIgnored(file) ?: false
    }

    override fun getWeight(key: Any): Int? =
        if (key is RdPopupMenuModelItem) getWeightBy(key.kind)
        else null

    /**
     * Returns null when either key is not a backend item, leaving the choice to the caller.
     */
    override fun shouldInsertSeparator(previous: Any, current: Any): Boolean? =
        if (previous is RdPopupMenuModelItem && current is RdPopupMenuModelItem) {
            shouldInsertSeparatorAbove(current)
        } else {
            null
        }
}
