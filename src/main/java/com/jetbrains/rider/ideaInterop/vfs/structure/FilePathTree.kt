/*
 * Keeps an in-memory tree of file path components, each node an Entry with an integer id, its
 * parent's id and the ids of its children. A child is found by its normalized name in childrenMap
 * and then by its parent's id, while entryMap and entryToNameMap map ids back to entries and
 * names. getOrCreate adds missing components from the root down, and removeIfEmpty prunes empty
 * entries from the leaf up, so both must keep these maps in step. visit rebuilds the
 * parent-to-names relation and walks the tree depth first, passing each visitor result on as its
 * children's context.
 */
package com.jetbrains.rider.ideaInterop.vfs.structure

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.text.Normalizer
import java.util.TreeMap

class FilePathTree<T : FilePathTree.Entry>(private val entryFactory: (Int, Int) -> T) {
    /**
     * children holds ids, not entries; entryMap resolves them.
     */
    abstract class Entry(val id: Int, val parentId: Int, val children: MutableSet<Int> = HashSet()) {
        abstract fun isEmpty(): Boolean
    }

    companion object {
        // The id of the root of the tree
        private var RootId = 0
    }

    /**
     * Ids come from a counter that only grows, so the id of a removed entry is never handed out
     * again.
     */
    private var nextId = RootId + 1
    private val root: T
    /**
     * One map per name, keyed by parent id, means entries with the same name under different
     * parents share one map.
     */
    private val childrenMap: TreeMap<String, HashMap<Int, T>> = TreeMap(FilePathComponentComparator)
    private val entryMap: HashMap<Int, T> = HashMap()
    private val entryToNameMap: HashMap<Int, String> = HashMap()
    private val interner = StringInterner()

    init {
        // The root's parent id is -1, which no entry has, so getParent on the root finds nothing.
        root = entryFactory(RootId, RootId - 1)
        entryMap[root.id] = root
        // The root is stored with an empty name but is never put in childrenMap, so no lookup by
        // name reaches it.
        entryToNameMap[root.id] = ""
    }

    fun get(file: VirtualFile): T? {
        val ioFile = VfsUtil.virtualToIoFile(file)
        return get(ioFile)
    }

    fun getNameById(id: Int): String? {
        return entryToNameMap[id]
    }

    /**
     * Returns null as soon as any component is missing; it never creates entries.
     */
    fun get(file: File): T? {
        val components = FileUtil.splitPath(file.path)

        var parent = root
        for (fileName in components) {
            parent = getChild(parent, fileName) ?: return null
        }
        return parent
    }

    /**
     * Returns the deepest entry that exists together with the file for that depth. The climb runs
     * once per unmatched component, so with four components and a miss at index 2 it climbs two
     * levels, leaving a file of the first two components to match the returned entry.
     */
    fun getOrFindExistingParent(file: File): Pair<T, File> {
        val components = FileUtil.splitPath(file.path)

        var parent = root
        for ((index, fileName) in components.withIndex()) {
            val child = getChild(parent, fileName)
            if (child == null) {
                var existingParent = file
                // Assume non-existing components are directories and go up the file tree
                for (upIndex in 0 until (components.size - index)) {
                    val up = existingParent.parentFile
                    if (up != null) {
                        existingParent = up
                    }
                }
                return Pair(parent, existingParent)
            }
            parent = child
        }
        // This means we've found the entry
        return Pair(parent, file)
    }

    fun getOrCreate(file: File): T {
        val components = FileUtil.splitPath(file.path)

        var parent = root
        for (fileName in components) {
            var existingChild = getChild(parent, fileName)
            if (existingChild == null) {
                // New entries get the next id and point at the current parent before being linked
                // into all three maps.
                val child = entryFactory(nextId++, parent.id)
                entryMap[child.id] = child
                parent.children.add(child.id)
                // The name is normalized and interned before storing, so lookups through getChild,
                // which also normalize, find it.
                val name = interner.intern(normalizeComponent(fileName))
                childrenMap.getOrPut(name) { hashMapOf() }[parent.id] = child
                entryToNameMap[child.id] = name
                existingChild = child
            }
            parent = existingChild
        }
        return parent
    }

    fun removeIfEmpty(file: File) {
        get(file)?.let {
            removeIfEmpty(it, file)
        }
    }

    /**
     * Climbs toward the root: after removing itself it asks its parent to do the same, using
     * file.parentFile as the parent's path, and stops at the first entry that is still in use or
     * has no parent file.
     */
    fun removeIfEmpty(entry: T, file: File) {
        val id = entry.id

        // Already removed
        if (!entryMap.containsKey(id)) {
            return
        }

        // We can only remove ourselves if we're completely empty
        // That means entry.isEmpty must be true, and the map has no children
        if (!entry.isEmpty() || entryMap[id]?.children?.isNotEmpty() == true) {
            return
        }

        // Remove us
        entryMap.remove(id)
        // The name is normalized as on insert, so it matches the stored key.
        val name = normalizeComponent(file.name)
        val nearbyEntries = childrenMap[name]
        if (nearbyEntries != null) {
            nearbyEntries.remove(entry.parentId)
            if (nearbyEntries.isEmpty()) {
                childrenMap.remove(name)
                // The interned name is released only when no parent still has a child with that
                // name.
                interner.remove(name)
            }
        }

        // Remove from our parent
        entryMap[entry.parentId]?.apply {
            children.remove(id)
            removeIfEmpty(this, file.parentFile ?: return)
        }
    }

    fun visit(visitor: FilePathTreeVisitor<in T>, eventProducingComparator: Comparator<Pair<String, T>>? = null) {
        // Inverts childrenMap into parent id to child names, so the walk can list a node's
        // children without scanning every name; names come out in childrenMap's key order.
        val childrenMap = HashMap<Int, ArrayList<String>>()
        this.childrenMap.forEach { (k, hashMap) ->
            hashMap.forEach { (parentId, _) ->
                val childrenNamesList = childrenMap.getOrPut(parentId) { arrayListOf() }
                childrenNamesList.add(k)
            }
        }

        visitChildren(visitor, null, root, null, childrenMap, eventProducingComparator)
    }

    private fun visitChildren(visitor: FilePathTreeVisitor<in T>, file: File?, entry: T, context: Any?, allChildren: HashMap<Int, ArrayList<String>>, eventProducingComparator: Comparator<Pair<String, T>>?) {
        ProgressManager.checkCanceled()
        val contextResult = invokeVisitor(visitor, file, entry, context)
        // Stop prunes only this subtree; siblings are still visited.
        if (contextResult.first == VisitResult.Stop)
            return

        val childrenList = ArrayList<Pair<String, T>>()

        val children = allChildren[entry.id] ?: return
        for (childName in children) {
            val child = getChild(entry, childName)
            if (child != null) {
                childrenList.add(Pair(childName, child))
            }
        }
        val sortedList = eventProducingComparator?.let { childrenList.sortedWith(it) } ?: childrenList

        sortedList.forEach { Pair ->
            visitChildren(visitor, File(file, Pair.first), Pair.second, contextResult.second, allChildren, eventProducingComparator)
        }
    }

    private fun invokeVisitor(visitor:FilePathTreeVisitor<in T>, file:File?, entry:T, context:Any?):Pair<VisitResult, Any?> {
        // The root has no file, so the visitor is skipped for it and the incoming context is
        // passed to its children unchanged.
        if (file == null)
            return Pair(VisitResult.Continue, context)
        return visitor.visitEntry(file, entry, context)
    }

    fun getParent(entry: T): T? {
        ProgressManager.checkCanceled()
        return entryMap[entry.parentId]
    }

    fun getChild(entry: T, pathComponent: String): T? {
        ProgressManager.checkCanceled()
        val name = normalizeComponent(pathComponent) // files are identified by name + directory id
        val children = childrenMap[name] ?: return null
        return children[entry.id]
    }

    /**
     * On macOS names are brought to NFC so that composed and decomposed forms of one name match;
     * on Windows a drive such as "C:" becomes "C:\".
     */
    private fun normalizeComponent(part: String): String {
        if (SystemInfo.isMac)
            return Normalizer.normalize(part, Normalizer.Form.NFC)

        if (SystemInfo.isWindows && part.endsWith(":"))
            return "$part\\"

        return part
    }

    /**
     * Keeps one shared instance per distinct name, so entries with equal names reuse a single
     * string.
     */
    private class StringInterner {
        private val set = HashMap<String, String>()
        fun intern(name: String): String {
            return set.getOrPut(name) { name }
        }

        fun remove(name: String): String? {
            return set.remove(name)
        }
    }
}
