/*
 * Runs a move- or copy-like transfer of one file into a destination path through the IDE virtual
 * file system, on behalf of a backend request. execute resolves the source and the destination
 * parent, handles a file already at the destination, then runs the transfer in a write action and
 * reports the outcome as an RdOperationResult. Subclasses decide, through skipExisting, whether an
 * existing destination is left alone, and, through perform, what the transfer does.
 */
package com.jetbrains.rider.ideaInterop.vfs.actions

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.jetbrains.rdclient.util.idea.toVirtualFile
import com.jetbrains.rider.model.RdFromTo
import com.jetbrains.rider.model.RdOperationResult
import com.jetbrains.rider.projectView.VfsBackendRequester
import java.io.File

abstract class FromToAction(val logger: Logger) : VfsBackendRequester{

    /**
     * Fails early, with a message, when the source or the destination parent can't be resolved;
     * any exception from deleting or transferring is turned into a failed result instead of being
     * thrown.
     */
    fun execute(fromTo: RdFromTo) : RdOperationResult {
        val from = fromTo.from.toVirtualFile(true)
        if (from == null) {
            logger.info("Cannot get 'From' virtual file. Cancelling...")
            return RdOperationResult(false, "Cannot get 'From' virtual file")
        }

        val toFile = File(fromTo.to)
        val parent = toFile.parent
        val localParent = parent.toVirtualFile(true)

        if (localParent == null) {
            logger.info("Cannot get destination parent ${toFile.parent}")
            return RdOperationResult(false, "Cannot get destination parent ${toFile.parent}")
        }

        // The destination is looked up by name under the resolved parent, so only a direct child
        // named like the target counts as a clash.
        val destinationVFile = localParent.findChild(toFile.name)
        // When skipExisting returns true, the existing file is neither reported nor deleted, and
        // the transfer still runs.
        if(destinationVFile != null && !skipExisting(destinationVFile, localParent, toFile.name)){
            if(!fromTo.overwrite){
                logger.info("Destination file $destinationVFile already exists")
                return RdOperationResult(false, "Destination file $destinationVFile already exists")
            }
            try {
                // Inside this lambda `this` is the action itself, so it becomes the deletion
                // requester; the delete must run in a write action.
                application.runWriteAction { deleteFile(destinationVFile, this) }
            }
            catch (e: Throwable){
                logger.error(e)
                return RdOperationResult(false, e.message)
            }
        }

        try {
            application.runWriteAction { performTransfer(this, from, localParent, toFile) }
        }
        catch (e: Throwable){
            // Transfer failures are logged as warnings, while delete failures above are logged as
            // errors.
            logger.warn(e)
            return RdOperationResult(false, e.message)
        }

        return RdOperationResult(true, null)
    }

    protected abstract fun skipExisting(existingFile : VirtualFile, destinationParent : VirtualFile, name : String) : Boolean

    protected abstract fun perform(fromVirtualFile: VirtualFile, destinationParent: VirtualFile, name: String)

    private fun deleteFile(what: VirtualFile, requester: FromToAction){
        what.delete(requester)
    }

    private fun performTransfer(requester: FromToAction, from: VirtualFile, localParent: VirtualFile, toFile : File) {
        requester.perform(from, localParent, toFile.name);
    }
}
