// Stand-in for the host platform's service container: services registered by the plug-in descriptor
// or marked @Service are created on first request, with the constructor their class offers.
package com.intellij.serviceContainer

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.Service
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.impl.MessageBusImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap

abstract class ComponentManagerImpl(parent: ComponentManagerImpl?) : UserDataHolderBase(), ComponentManagerEx {
  private val registered = ConcurrentHashMap<String, String>()
  private val instances = ConcurrentHashMap<String, Any>()
  private val bus: MessageBusImpl = MessageBusImpl(this, parent?.bus)
  /** Work of this container; everything in this host runs for the local client. */
  override val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + ClientId.localId.asContextElement())

  /** The class loader that finds the plug-in's classes. */
  open val classLoader: ClassLoader get() = javaClass.classLoader

  fun registerService(serviceInterface: String, implementation: String) {
    registered[serviceInterface] = implementation
  }

  override fun getMessageBus(): MessageBusImpl = bus

  override fun isDisposed(): Boolean = Disposer.isDisposed(this)

  override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = serviceClass.cast(instances[serviceClass.name])

  override fun <T> getService(serviceClass: Class<T>): T? {
    instances[serviceClass.name]?.let { return serviceClass.cast(it) }
    val implementation = registered[serviceClass.name]?.let { Class.forName(it, true, classLoader) }
                         ?: serviceClass.takeIf { isLightService(it) }
                         ?: return null
    synchronized(this) {
      instances[serviceClass.name]?.let { return serviceClass.cast(it) }
      val instance = instantiate(implementation)
      instances[serviceClass.name] = instance
      com.intellij.configurationStore.ComponentStore.initComponent(this, instance)
      if (instance is com.intellij.openapi.Disposable) Disposer.register(this, instance)
      return serviceClass.cast(instance)
    }
  }

  protected abstract fun isLightService(serviceClass: Class<*>): Boolean

  protected fun isLightServiceOfLevel(serviceClass: Class<*>, level: Service.Level): Boolean {
    val annotation = serviceClass.getAnnotation(Service::class.java) ?: return false
    return annotation.value.isEmpty() || level in annotation.value
  }

  /** Creates a class with the richest constructor it has of (this container, a coroutine scope, this container's lifetime), in any order. */
  fun <T> instantiate(aClass: Class<T>): T {
    // a Kotlin object is its own single instance
    runCatching { aClass.getField("INSTANCE") }.getOrNull()?.takeIf { it.type == aClass && java.lang.reflect.Modifier.isStatic(it.modifiers) }
      ?.let { @Suppress("UNCHECKED_CAST") return it.get(null) as T }
    val constructors = aClass.declaredConstructors.sortedByDescending { it.parameterCount }
    for (constructor in constructors) {
      val args = constructor.parameterTypes.map { type ->
        when {
          type.isInstance(this) -> this
          // Each service gets a new scope of its own, not a child of this container's
          // coroutineScope, so dispose does not cancel it; the platform gives a service a scope
          // under its container's, which is cancelled with the container.
          type == CoroutineScope::class.java -> CoroutineScope(SupervisorJob() + Dispatchers.Default)
          type == com.jetbrains.rd.util.lifetime.Lifetime::class.java -> createLifetime()
          else -> null
        }
      }
      if (args.any { it == null }) continue
      constructor.isAccessible = true
      @Suppress("UNCHECKED_CAST")
      return constructor.newInstance(*args.toTypedArray()) as T
    }
    throw IllegalStateException("No usable constructor in ${aClass.name}")
  }

  override fun dispose() {
    if (this is com.intellij.openapi.application.Application) com.intellij.configurationStore.ComponentStore.saveAll().also { com.intellij.configurationStore.ComponentStore.clear() }
    bus.dispose()
    coroutineScope.cancel()
  }
}
