package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.openapi.util.io.systemIndependentPath
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rider.ideaInterop.vfs.structure.FilePathTree
import com.jetbrains.rider.ideaInterop.vfs.structure.FilePathTreeVisitor
import com.jetbrains.rider.ideaInterop.vfs.structure.VisitResult
import com.jetbrains.rider.ideaInterop.vfs.structure.findRecursiveToRoot

import java.io.File
import java.util.HashSet

class VfsWatchPathTree {
    companion object {
        // Create an entry for the tree
        private fun createEntry(id: Int, parentId: Int): VfsWatchRootEntry {
            return VfsWatchRootEntry(id, parentId)
        }

        /**
         * A flat root covers itself and its direct children, a recursive root covers everything below it
         */
        private fun appliesTo(directory: VfsWatchRootEntry, depth : Int): Boolean =
            when {
                // Depth 0 is the root itself and depth 1 its direct children, so a flat root stops
                // covering anything two or more levels down.
                directory.type == VfsWatchRootType.Flat && depth in arrayOf(0, 1) -> true
                // A recursive root covers any depth, so it applies wherever it is met on the walk
                // up.
                directory.type == VfsWatchRootType.Recursive -> true
                else -> false
            }
    }

    private val requestedFiles = HashSet<String>()

    fun addRequestedFile(file: File) {
        synchronized(requestedFiles) {
            // Paths are stored in system-independent form so they compare equal to
            // VirtualFile.path in containsRequestedFile.
            requestedFiles.add(file.systemIndependentPath)
        }
    }

    fun removeRequestedFile(file: File) {
        synchronized(requestedFiles) {
            requestedFiles.remove(file.systemIndependentPath)
        }
    }

    fun containsRequestedFile(virtualFile: VirtualFile): Boolean {
        synchronized(requestedFiles) {
            return virtualFile.path in requestedFiles
        }
    }

    // The tree of root entries (paths and their watch depth)
    private val tree = FilePathTree(::createEntry)

    /**
     * Find the watch root directory for a given file.
     * Looks up the tree until finding first root directory with
     * depth returned by [::appliesTo] function
     */
    fun findWatchRoot(virtualFile: VirtualFile): VfsWatchRootEntry? {
        // Lookups lock the tree like the writes in setWatchRoot, so a walk never sees a
        // half-updated branch.
        synchronized(tree) {
            val file = VfsUtilCore.virtualToIoFile(virtualFile)

            // Find first directory with given depth up-to root
            val root = findRecursiveToRoot(tree, file, ::appliesTo)
            // The search yields a pair, and only the entry itself is returned to the caller.
            return root?.first
        }
    }

    fun getNameById(id: Int): String? {
        return tree.getNameById(id)
    }

    /**
     * Add the file/directory to the watch tree.
     * Sets the watch depth for the file; child files
     * would be included by the watcher.
     *
     * @see findWatchRoot
     */
    fun setWatchRoot(file: File, type: VfsWatchRootType) {
        synchronized(tree) {
            val entry = tree.getOrCreate(file)
            // Setting the type before the empty check lets a type that clears the watch prune the
            // node at once.
            entry.type = type

            // In case we removed a watch root, remove any branches of the tree that are no longer needed
            tree.removeIfEmpty(entry, file)
        }
    }

    fun getEntry(file: VirtualFile): VfsWatchRootEntry? {
        synchronized(tree) {
            return tree.get(file)
        }
    }

    fun getChildEntry(entry: VfsWatchRootEntry, childName: String): VfsWatchRootEntry? {
        synchronized(tree) {
            return tree.getChild(entry, childName)
        }
    }

    fun dump() : String {
        val visitor = object : FilePathTreeVisitor<VfsWatchRootEntry> {
            val builder = StringBuilder()
            override fun visitEntry(file: File, entry: VfsWatchRootEntry, context: Any?): Pair<VisitResult, Any?> {
                // A filesystem root has an empty name, so its full path is printed in its place.
                val name = if (file.name != "") file.name else file.path
                // The visitor passes indentation down as context; the top level gets none and uses
                // one space.
                val tab = ((context as? Int) ?: 1)
                appendEntryLine(name, entry, tab)
                // Children are indented one space deeper than their parent.
                return Pair(VisitResult.Continue, tab + 1)
            }

            private fun appendEntryLine(name: String, entry: VfsWatchRootEntry, tab: Int) {
                for (i in 1..tab) builder.append(" ")
                builder.append(name)
                if (entry.type == VfsWatchRootType.Recursive) {
                    builder.append(" [Recursive]")
                }
                if (entry.type == VfsWatchRootType.Flat) {
                    builder.append(" [Flat]")
                }
                builder.append('\n')
            }
        }

        // The dump walks the tree without taking its lock, so it may read it while it is being
        // changed.
        tree.visit(visitor)
        return visitor.builder.toString()
    }
}
