// Stand-in for the host platform's extension area: the extension points and extensions that the plug-in
// descriptor declares, each extension created on first use (from its implementation class, or as a bean
// of the point's bean class with the descriptor's attributes set on its fields).
package com.intellij.openapi.extensions.impl

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Key
import com.intellij.serviceContainer.ComponentManagerImpl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionsAreaImpl(private val owner: ComponentManagerImpl) {
  class Point(val name: String, val interfaceName: String?, val beanClassName: String?)
  class Entry(val attributes: Map<String, String>, val text: String?)

  private val points = ConcurrentHashMap<String, Point>()
  private val entries = ConcurrentHashMap<String, MutableList<Entry>>()
  private val instances = ConcurrentHashMap<Pair<String, Any?>, List<Any>>()

  fun registerPoint(point: Point) {
    points[point.name] = point
  }

  /** Adds [entry] after those of its point, or before them with `order="first"`. */
  fun registerExtension(pointName: String, entry: Entry) {
    entries.getOrPut(pointName) { CopyOnWriteArrayList() }.let { if (entry.attributes["order"] == "first") it.add(0, entry) else it.add(entry) }
    instances.keys.removeIf { it.first == pointName }
  }

  fun entries(pointName: String): List<Entry> = entries[pointName].orEmpty()

  private val added = ConcurrentHashMap<String, MutableList<Any>>()

  /** Adds an extension object at run time (after those of the descriptor). */
  fun registerInstance(pointName: String, instance: Any) {
    added.getOrPut(pointName) { CopyOnWriteArrayList() }.add(instance)
    instances.keys.removeIf { it.first == pointName }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getExtensions(pointName: String, componentManager: Any?): List<T> =
    instances.getOrPut(pointName to componentManager) {
      val container = componentManager as? ComponentManagerImpl ?: owner
      entries(pointName).mapNotNull { createApplicable(points[pointName], it, container) } + added[pointName].orEmpty()
    } as List<T>

  @Suppress("UNCHECKED_CAST")
  @JvmOverloads
  fun <T> getExtensionArray(pointName: String, componentManager: Any? = null): Array<T> {
    val list = getExtensions<Any>(pointName, componentManager)
    val type = points[pointName]?.let { it.interfaceName ?: it.beanClassName }?.let { Class.forName(it, false, owner.classLoader) } ?: Any::class.java
    val array = java.lang.reflect.Array.newInstance(type, list.size) as Array<Any>
    list.forEachIndexed { i, e -> array[i] = e }
    return array as Array<T>
  }

  /** The extension, or null when its creation says it does not apply here. */
  private fun createApplicable(point: Point?, entry: Entry, container: ComponentManagerImpl): Any? =
    try {
      create(point, entry, container)
    }
    catch (e: java.lang.reflect.InvocationTargetException) {
      if (e.cause is com.intellij.openapi.extensions.ExtensionNotApplicableException) null else throw e
    }

  private fun create(point: Point?, entry: Entry, container: ComponentManagerImpl): Any {
    val className = entry.attributes["implementation"] ?: entry.attributes["implementationClass"] ?: entry.attributes["instance"]
                    ?: entry.attributes["serviceImplementation"]
    if (point?.beanClassName == null || (className != null && point.interfaceName != null)) {
      requireNotNull(className) { "No implementation class for an extension of ${point?.name}" }
      return container.instantiate(Class.forName(className, true, container.classLoader))
    }
    val bean = container.instantiate(Class.forName(point.beanClassName, true, container.classLoader))
    for ((name, value) in entry.attributes) setField(bean, name, value)
    return bean
  }

  private fun setField(bean: Any, name: String, value: String) {
    var type: Class<*>? = bean.javaClass
    while (type != null) {
      val field = type.declaredFields.firstOrNull { it.name == name || it.name == "my" + name.replaceFirstChar(Char::uppercase) }
      if (field != null) {
        field.isAccessible = true
        field.set(bean, when (field.type) {
          java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> value.toBoolean()
          Integer.TYPE, Integer::class.java -> value.toInt()
          else -> value
        })
        return
      }
      type = type.superclass
    }
  }

  companion object {
    private val KEY = Key.create<ExtensionsAreaImpl>("ExtensionsAreaImpl")

    /** The area of the application (extensions of every level are declared there). */
    @JvmStatic
    fun of(manager: ComponentManager): ExtensionsAreaImpl {
      val impl = manager as ComponentManagerImpl
      return synchronized(impl) { impl.getUserData(KEY) ?: ExtensionsAreaImpl(impl).also { impl.putUserData(KEY, it) } }
    }
  }
}
