// Stand-in for the RPC platform layer's manager of protocol extension listeners: binds the root models the
// registered root listeners ask for on this protocol and tells them; solution listeners are told once
// startDeliveringMessages hands over the project session and its solution.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.reflect.ParameterizedType
import kotlin.reflect.full.companionObjectInstance

open class ProtocolExtListenerManager(
  protected val lifetime: Lifetime,
  protected val appSession: ClientAppSession,
  protected val protocol: IProtocol,
  protected val endpoint: String
) {
  init {
    for (listener in RootExtListener.EP_NAME.extensionList) {
      val model = rootModel(modelClass(listener, RootExtListener::class.java)) ?: continue
      if (!isExtListeningAllowed(model)) continue
      @Suppress("UNCHECKED_CAST")
      runListener(listener) { (listener as RootExtListener<RdExtBase>).extensionCreated(lifetime, appSession, model) }
    }
  }

  /** Whether listeners hear of [boundExt] on this protocol. */
  open fun isExtListeningAllowed(boundExt: RdExtBase): Boolean = true

  /** Tells the solution listeners of the models they listen to on [solution], for [projectSession]. */
  open fun startDeliveringMessages(projectSession: ClientProjectSession, solution: IRdDynamic) {
    for (listener in SolutionExtListener.EP_NAME.extensionList) {
      val model = extensionOf(solution, modelClass(listener, SolutionExtListener::class.java)) ?: continue
      if (!isExtListeningAllowed(model)) continue
      @Suppress("UNCHECKED_CAST")
      runListener(listener) { (listener as SolutionExtListener<RdExtBase>).extensionCreated(lifetime, projectSession, model) }
    }
  }

  private fun runListener(listener: Any, action: () -> Unit) {
    try {
      action()
    }
    catch (e: Throwable) {
      LOG.error("Protocol extension listener ${listener.javaClass.name} failed on $endpoint", e)
    }
  }

  /** The model class a listener names as its type argument. */
  private fun modelClass(listener: Any, listenerType: Class<*>): Class<*> {
    var type: Class<*>? = listener.javaClass
    while (type != null) {
      for (superType in type.genericInterfaces) {
        if (superType is ParameterizedType && superType.rawType == listenerType) return superType.actualTypeArguments[0] as Class<*>
      }
      type = type.superclass
    }
    error("${listener.javaClass.name} names no model type")
  }

  private fun rootModel(modelClass: Class<*>): RdExtBase? = createWith(modelClass, protocol)

  /** The extension of [modelClass] on an entity (a solution), made by the model's companion `create`-like accessor. */
  private fun extensionOf(owner: IRdDynamic, modelClass: Class<*>): RdExtBase? = createWith(modelClass, owner)

  @Suppress("UNCHECKED_CAST")
  private fun createWith(modelClass: Class<*>, owner: Any): RdExtBase? {
    val kClass = modelClass.kotlin
    val companion = kClass.companionObjectInstance ?: return null
    val create = companion.javaClass.methods.firstOrNull {
      it.name == "create" && it.parameterCount == 2 && it.parameterTypes[1].isInstance(owner)
    } ?: return null
    return when (owner) {
      is IProtocol -> owner.getOrCreateExtension(kClass as kotlin.reflect.KClass<RdExtBase>) { create.invoke(companion, lifetime, owner) as RdExtBase }
      is com.jetbrains.rd.framework.base.RdBindableBase -> owner.getOrCreateExtension(kClass as kotlin.reflect.KClass<RdExtBase>) { create.invoke(companion, lifetime, owner) as RdExtBase }
      else -> null
    }
  }

  companion object {
    private val LOG = Logger.getInstance(ProtocolExtListenerManager::class.java)
  }
}
