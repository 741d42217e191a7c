// Stand-in for the host platform's message bus: a publisher calls every handler subscribed to the topic
// on this bus and, as the topic's direction says, on the child buses (projects under the application).
package com.intellij.util.messages.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MessageBusImpl(private val owner: Any, private val parent: MessageBusImpl?) : MessageBus {
  private val connections = CopyOnWriteArrayList<Connection>()
  private val children = CopyOnWriteArrayList<MessageBusImpl>()
  private val publishers = ConcurrentHashMap<Topic<*>, Any>()
  /** Listeners the plug-in descriptor names, by listener interface name: created on first publish. */
  private val declared = ConcurrentHashMap<String, MutableList<() -> Any>>()
  private val declaredInstances = ConcurrentHashMap<String, List<Any>>()
  @Volatile private var disposed = false

  init {
    parent?.children?.add(this)
  }

  fun registerListener(topicListenerClass: String, factory: () -> Any) {
    declared.getOrPut(topicListenerClass) { CopyOnWriteArrayList() }.add(factory)
  }

  override fun getParent(): MessageBus? = parent

  override fun isDisposed() = disposed

  override fun connect(): MessageBusConnection = Connection().also { connections.add(it) }

  override fun connect(parentDisposable: Disposable): MessageBusConnection = connect().also { Disposer.register(parentDisposable, it) }

  override fun connect(coroutineScope: CoroutineScope): MessageBusConnection = connect().also { connection ->
    coroutineScope.coroutineContext[Job]?.invokeOnCompletion { connection.disconnect() }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <L> syncPublisher(topic: Topic<L>): L = publishers.getOrPut(topic) {
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) {
        return@newProxyInstance when (method.name) {
          "equals" -> proxy === args?.get(0)
          "hashCode" -> System.identityHashCode(proxy)
          else -> "Publisher of $topic"
        }
      }
      // Each handler is called at once, even when this publish comes from inside another handler.
      // The platform's bus instead queues a message published during delivery until the earlier
      // message has reached all its handlers.
      for (handler in handlers(topic, true)) {
        try {
          method.invoke(handler, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          val cause = e.cause ?: e
          if (cause is ControlFlowException || cause is kotlinx.coroutines.CancellationException) throw cause
          LOG.error("Listener of $topic failed", cause)
        }
      }
      null
    }
  } as L

  override fun <L> syncAndPreloadPublisher(topic: Topic<L>): L {
    handlers(topic, true)
    return syncPublisher(topic)
  }

  private fun handlers(topic: Topic<*>, self: Boolean): List<Any> {
    if (disposed) return emptyList()
    val result = ArrayList<Any>()
    val name = topic.listenerClass.name
    if (declared.containsKey(name)) {
      result.addAll(declaredInstances.computeIfAbsent(name) { declared[name]!!.map { it() } })
    }
    for (connection in connections) connection.handlers[topic]?.let { result.addAll(it) }
    val direction = topic.broadcastDirection
    if (direction == Topic.BroadcastDirection.TO_CHILDREN || (self && direction == Topic.BroadcastDirection.TO_DIRECT_CHILDREN)) {
      for (child in children) result.addAll(child.handlers(topic, false))
    }
    if (self && direction == Topic.BroadcastDirection.TO_PARENT && parent != null) result.addAll(parent.handlers(topic, false))
    return result
  }

  override fun dispose() {
    disposed = true
    connections.clear()
    parent?.children?.remove(this)
  }

  private inner class Connection : MessageBusConnection {
    val handlers = ConcurrentHashMap<Topic<*>, MutableList<Any>>()

    override fun <L> subscribe(topic: Topic<L>, handler: L) {
      handlers.getOrPut(topic) { CopyOnWriteArrayList() }.add(handler as Any)
    }

    override fun disconnect() {
      connections.remove(this)
    }

    override fun dispose() = disconnect()
  }

  override fun toString() = "MessageBus of $owner"

  companion object {
    private val LOG = Logger.getInstance(MessageBusImpl::class.java)
  }
}
