/*
 * Applies command items from a backend patch on the frontend, passing start, update and finish
 * descriptors to RdCommandService. A start or finish is skipped when its nearest non-transparent
 * neighbor in the patch is the matching finish or start, so a command that wraps only transparent
 * items produces no service calls.
 */
package com.jetbrains.rider.document

import com.jetbrains.rd.ide.model.RdCommandItem
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdTransparentItem
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler

class FrontendCommandHandler : FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RdCommandItem> {
    override fun perform(item: RdCommandItem, context: FrontendRdPatchHandlerContext) {
        // Both halves of an empty start/finish pair return here, so neither start nor finish
        // reaches the service.
        if (isPairedWithNeighbor(item, context.patch)) return

        val commandService = RdCommandService.getInstance(context.session)

        val descriptor = item.descriptor
        when (descriptor) {
            is RdPatchCommandDescriptorStart -> commandService.startCommand(descriptor)
            is RdPatchCommandDescriptorUpdate -> commandService.updateCommand(descriptor)
            is RdPatchCommandDescriptorFinish -> commandService.finishCommand(descriptor)
        }
    }

    /**
     * Checks whether the command item forms an interval like below with its nearest
     * non-transparent neighbor:
     *
     * - RdCommandItem(CommandStart())
     * - <transparent items>
     * - RdCommandItem(CommandFinish())
     *
     * Such intervals are ignored on the front side:
     * - RdCommandItem(CommandStart()) followed by RdCommandItem(CommandFinish())
     * - RdCommandItem(CommandFinish()) preceded by RdCommandItem(CommandStart())
     */
    private fun isPairedWithNeighbor(item: RdCommandItem, patch: RdPatch): Boolean {
        // Uses identity rather than equality, so an equal but different item elsewhere in the
        // patch cannot be matched.
        val id = patch.changes.indexOfFirst { it === item }
        when (val descriptor = item.descriptor) {
            is RdPatchCommandDescriptorStart -> {
                // Command items count as non-transparent even if they are transparent items; for
                // changes [Start, T, T, Finish], the scan from Start reaches Finish and returns
                // true, while [Start, Edit, Finish] stops at Edit, which is not a command, and
                // returns false.
                val neighborFinish = patch.changes
                    .drop(id + 1)
                    .firstOrNull { it !is RdTransparentItem || it is RdCommandItem }
                as? RdCommandItem ?: return false
                return neighborFinish.descriptor is RdPatchCommandDescriptorFinish
            }
            is RdPatchCommandDescriptorFinish -> {
                val neighborStart = patch.changes
                    .take(id)
                    .reversed()
                    .firstOrNull { it !is RdTransparentItem || it is RdCommandItem }
                as? RdCommandItem ?: return false
                return neighborStart.descriptor is RdPatchCommandDescriptorStart
            }
        }

        // Update descriptors are never paired.
        return false
    }
}
