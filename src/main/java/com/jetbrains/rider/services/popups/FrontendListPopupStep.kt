/*
 * Drives a list popup whose entries mirror a protocol popup menu model, showing each item's
 * enabled state, icon, rich text and preceding separator. Choosing an entry looks up its index in
 * the model's current item list, closes the popup and then starts the model's executeItem task
 * with that index. When the task result arrives, faults are logged, and some are also shown to the
 * user. The popup's entry is then removed from the interaction model; a cancel without a choice
 * removes it at once.
 */
package com.jetbrains.rider.services.popups

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.ide.model.popups.PopupInteractionModel
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ui.toSimpleText
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdclient.FrontendBundle
import com.jetbrains.rdclient.ui.RichTextHtmlUtils

import javax.swing.Icon

/**
 * The title is the toolbar caption converted to plain text when it is rich text with a value;
 * otherwise the popup has no title.
 */
class FrontendListPopupStep(
    private val project: Project,
    private val popupModel: RdPopupMenuModel,
    items: List<FrontendPopupItem>,
    private val identity: Int,
    private val interactionModel: PopupInteractionModel
) : BaseListPopupStep<FrontendPopupItem>(
    (popupModel.toolbar.caption.value as? BeRichText)?.text?.valueOrNull?.let { toSimpleText(it) },
    items
) {
    companion object {
        private fun executeItem(step: FrontendListPopupStep, i: Int) {
            step.popupModel.executeItem.start(i).result.adviseOnce(Lifetime.eternal) result@{
                onItemExecuted(step, it)
            }
        }

        private fun onItemExecuted(step: FrontendListPopupStep, it: RdTaskResult<Unit>) {
            when (it) {
                is RdTaskResult.Success -> { }
                is RdTaskResult.Cancelled -> { }
                is RdTaskResult.Fault -> {
                    val error = it.error
                    val reason = error.reasonAsText
                    // Only reasons mentioning .psi., element or file, in any letter case, raise an
                    // information dialog titled with the popup title in title case; every fault is
                    // logged either way.
                    if (Regex("\\.psi\\.|element|file", RegexOption.IGNORE_CASE).containsMatchIn(reason)) {
                        Messages.showInfoMessage(
                            step.project,
                            FrontendBundle.message("error.failed.to.modify.document"),
                            StringUtil.toTitleCase(step.title ?: "")
                        )
                    }
                    logger.error(error)
                }
            }

            // Runs after success, cancellation and fault alike, so the popup entry is released
            // once each execution result arrives.
            step.removeFromPopups()
        }
    }

    override fun isSelectable(value: FrontendPopupItem?): Boolean {
        // Null items and items whose model is disabled cannot be selected.
        return value?.model?.isEnabled ?: false
    }

    override fun getIconFor(value: FrontendPopupItem?): Icon? {
        return value?.model?.icon?.fromModel()
    }

    override fun getTextFor(value: FrontendPopupItem?): String {
        return value?.model?.text?.let { RichTextHtmlUtils.highlightAttributedParts(it) } ?: ""
    }

    override fun getSeparatorAbove(value: FrontendPopupItem?): ListSeparator? {
        return value?.separator?.let {
            val text: String = RichTextHtmlUtils.highlightAttributedParts(it.text)
            val iconModel = it.icon
            var icon: Icon? = null
            if (null != iconModel) {
                icon = iconModel.fromModel()
            }
            ListSeparator(text, icon)
        }
    }

    private var isItemChoosing = false

    override fun onChosen(selectedValue: FrontendPopupItem, finalChoice: Boolean): PopupStep<*>? {
        val items = popupModel.items.valueOrNull?.value
        // The index counts separators too: for model items A, separator, B, choosing B sends 2.
        // Only a missing item list throws here.
        val i = items?.indexOf(selectedValue.model) ?: throw IllegalStateException("Selected item not found")
        isItemChoosing = true
        return doFinalStep { executeItem(this, i) }
    }

    override fun canceled() {
        // After a choice the entry is left for onItemExecuted to remove, so closing the popup does
        // not drop it before the execution result.
        if (!isItemChoosing) {
            removeFromPopups()
        }
    }

    private fun removeFromPopups() {
        interactionModel.popups.remove(identity)
    }

}
