/*
 * Maps keys ordered by keyComparator to lists kept sorted by valueComparator. Every SortedMap
 * operation is forwarded to one internal TreeMap built with the key comparator. put(key, value)
 * first creates an empty list for a missing key, then inserts the value into that key's list.
 */
package com.jetbrains.rider.utils.collections

import com.intellij.util.containers.SortedList
import java.util.Comparator
import java.util.SortedMap
import java.util.TreeMap

class SortedOneToSortedListMap<K, V>(
    val keyComparator: Comparator<K>,
    val valueComparator: Comparator<V>)
    : SortedMap<K, SortedList<V>> {

    private val delegate = TreeMap<K, SortedList<V>>(keyComparator)

    /**
     * put(k, 3) then put(k, 1) leaves k mapped to one list [1, 3].
     */
    fun put(key: K, value: V) {
        if (!containsKey(key)) {
            putEmptyList(key)
        }
        // The key is present at this point, so the lookup returns a list.
        this[key]!!.add(value)
    }

    /**
     * The assertion only runs with JVM assertions enabled; otherwise an existing key's list is
     * replaced by an empty one.
     */
    fun putKey(key: K) {
        assert(!containsKey(key))
        putEmptyList(key)
    }

    private fun putEmptyList(key:K) {
        // This resolves to the SortedList-valued put overload, not put(key, value: V).
        put(key, SortedList<V>(valueComparator))
    }

    override fun clear() {
        delegate.clear()
    }

    /**
     * These are the TreeMap's own backed views, so changes made through them change this map.
     */
    override val keys: MutableSet<K>
        get() = delegate.keys
    override val entries: MutableSet<MutableMap.MutableEntry<K, SortedList<V>>>
        get() = delegate.entries
    override val size: Int
        get() = delegate.size

    override fun containsKey(key: K): Boolean {
        return delegate.containsKey(key)
    }

    override fun containsValue(value: SortedList<V>): Boolean {
        return delegate.containsValue(value)
    }

    override fun get(key: K): SortedList<V>? {
        return delegate[key]
    }

    override fun isEmpty(): Boolean {
        return delegate.isEmpty()
    }

    /**
     * Returns the keyComparator, since the TreeMap was built with it.
     */
    override fun comparator(): Comparator<in K>? {
        return delegate.comparator()
    }

    override fun subMap(fromKey: K, toKey: K): SortedMap<K, SortedList<V>> {
        return delegate.subMap(fromKey, toKey)
    }

    override fun headMap(toKey: K): SortedMap<K, SortedList<V>> {
        return delegate.headMap(toKey)
    }

    override fun tailMap(fromKey: K): SortedMap<K, SortedList<V>> {
        return delegate.tailMap(fromKey)
    }

    override fun firstKey(): K {
        return delegate.firstKey()
    }

    override fun lastKey(): K {
        return delegate.lastKey()
    }

    override val values: MutableCollection<SortedList<V>>
        get() = delegate.values

    override fun put(key: K, value: SortedList<V>): SortedList<V>? {
        return delegate.put(key, value)
    }

    override fun remove(key: K): SortedList<V>? {
        return delegate.remove(key)
    }

    override fun putAll(from: Map<out K, SortedList<V>>) {
        return delegate.putAll(from)
    }
}
