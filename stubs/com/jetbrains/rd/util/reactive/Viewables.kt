// Stand-in for the RPC framework's local reactive values: Signal, Property, OptProperty, ViewableSet, ViewableMap.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

open class Signal<T> : ISignal<T> {
  companion object {
    /** A signal that carries no value. */
    fun Void(): Signal<Unit> = Signal()
  }

  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override fun fire(value: T) {
    for (h in handlers) h(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    // a distinct wrapper per advice, so that the same handler advised twice is removed once per lifetime
    val wrapper: (T) -> Unit = { handler(it) }
    handlers.add(wrapper)
    lifetime.onTermination { handlers.remove(wrapper) }
  }
}

open class Property<T>(defaultValue: T) : IProperty<T> {
  private val signal = Signal<T>()
  @Volatile private var current: T = defaultValue

  override val change: ISource<T> get() = signal

  override var value: T
    get() = current
    set(newValue) = set(newValue)

  /** Stores [newValue] and tells the advisers, unless it equals the value held. */
  override fun set(newValue: T) {
    if (current == newValue) return
    current = newValue
    signal.fire(newValue)
  }

  /** Calls [handler] with the value held now, then with every change. */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    signal.advise(lifetime, handler)
    handler(current)
  }
}

open class OptProperty<T : Any>() : IOptProperty<T> {
  private val signal = Signal<T>()
  @Volatile private var current: T? = null

  constructor(defaultValue: T) : this() {
    current = defaultValue
  }

  override val valueOrNull: T? get() = current
  override val change: ISource<T> get() = signal

  override fun set(newValue: T) {
    if (current == newValue) return
    current = newValue
    signal.fire(newValue)
  }

  /** Calls [handler] with the value held now, if any, then with every change. */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    signal.advise(lifetime, handler)
    current?.let(handler)
  }
}

open class ViewableSet<T : Any>(private val set: MutableSet<T> = Collections.synchronizedSet(LinkedHashSet())) : IMutableViewableSet<T>, Set<T> by set {
  private val signal = Signal<IViewableSet.Event<T>>()

  override fun add(element: T): Boolean {
    if (!set.add(element)) return false
    signal.fire(IViewableSet.Event(AddRemove.Add, element))
    return true
  }

  override fun remove(element: T): Boolean {
    if (!set.remove(element)) return false
    signal.fire(IViewableSet.Event(AddRemove.Remove, element))
    return true
  }

  override fun addAll(elements: Collection<T>) = elements.fold(false) { acc, e -> add(e) || acc }
  override fun removeAll(elements: Collection<T>) = elements.fold(false) { acc, e -> remove(e) || acc }
  override fun retainAll(elements: Collection<T>) = removeAll(synchronized(set) { set.toList() }.filter { it !in elements })
  override fun clear() {
    removeAll(synchronized(set) { set.toList() })
  }

  override fun iterator(): MutableIterator<T> = object : MutableIterator<T> {
    private val inner = synchronized(set) { set.toList() }.iterator()
    private var last: T? = null
    override fun hasNext() = inner.hasNext()
    override fun next() = inner.next().also { last = it }
    override fun remove() {
      remove(last ?: throw IllegalStateException())
    }
  }

  /** Calls [handler] with an Add event for every element held now, then with every change. */
  override fun advise(lifetime: Lifetime, handler: (IViewableSet.Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    signal.advise(lifetime, handler)
    for (e in synchronized(set) { set.toList() }) handler(IViewableSet.Event(AddRemove.Add, e))
  }

  override fun equals(other: Any?) = set == other
  override fun hashCode() = set.hashCode()
  override fun toString() = set.toString()
}

open class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = Collections.synchronizedMap(LinkedHashMap())) : IMutableViewableMap<K, V>, Map<K, V> by map {
  private val signal = Signal<IViewableMap.Event<K, V>>()

  override fun put(key: K, value: V): V? {
    val old = map.put(key, value)
    when {
      old == null -> signal.fire(IViewableMap.Event.Add(key, value))
      old != value -> signal.fire(IViewableMap.Event.Update(key, old, value))
    }
    return old
  }

  override fun remove(key: K): V? {
    val old = map.remove(key) ?: return null
    signal.fire(IViewableMap.Event.Remove(key, old))
    return old
  }

  override fun putAll(from: Map<out K, V>) {
    for ((k, v) in from) put(k, v)
  }

  override fun clear() {
    for (k in synchronized(map) { map.keys.toList() }) remove(k)
  }

  // views are snapshots: change the map through put and remove, so that advisers hear of it
  override val keys: MutableSet<K> get() = synchronized(map) { LinkedHashSet(map.keys) }
  override val values: MutableCollection<V> get() = synchronized(map) { ArrayList(map.values) }
  override val entries: MutableSet<MutableMap.MutableEntry<K, V>> get() = synchronized(map) { LinkedHashMap(map) }.entries

  /** Calls [handler] with an Add event for every entry held now, then with every change. */
  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    if (!lifetime.isAlive) return
    signal.advise(lifetime, handler)
    for ((k, v) in synchronized(map) { map.entries.map { it.key to it.value } }) handler(IViewableMap.Event.Add(k, v))
  }

  override fun equals(other: Any?) = map == other
  override fun hashCode() = map.hashCode()
  override fun toString() = map.toString()
}
