/*
 * Mirrors every registry value into the session's RiderSettingsModel as a list of key and
 * string-value pairs, and pushes the list again after registry changes. The nested Listener
 * registers a suspend handler on the model's initRegistrySynchronization call, and that handler
 * fetches the session service and runs initialize. initialize waits for the registry to load, then
 * attaches a change listener to each key. Each listener emits a signal into a shared flow. A
 * collector debounces those signals and pushes again, and a first push runs at once. The listeners
 * and the collector are tied to the service's coroutine scope.
 */
package com.jetbrains.rider.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryManager
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.jetbrains.rd.framework.util.setSuspend
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rider.model.dialog.RegistryPair
import com.jetbrains.rider.model.dialog.RiderSettingsModel
import com.jetbrains.rider.model.dialog.getRiderSettingsModel
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import org.jetbrains.annotations.TestOnly

internal class RegistrySynchronizer(
  val session: ClientAppSession,
  val scope: CoroutineScope,
) {
  companion object {

    fun getInstance(session: ClientAppSession): RegistrySynchronizer {
      return (session as ClientSession).getService(RegistrySynchronizer::class.java)
        ?: error("Can't find service for $session")
    }
  }

  /**
   * With replay 1 and DROP_OLDEST, tryEmit always succeeds without suspending, and a burst of
   * changes collapses into a single pending signal.
   */
  private val registryChangeFlow = MutableSharedFlow<Unit>(
    replay = 1,
    extraBufferCapacity = 0,
    onBufferOverflow = BufferOverflow.DROP_OLDEST
  )

  /**
   * This is resolved through the session protocol on every access rather than cached.
   */
  private val settingsModel: RiderSettingsModel
    get() = session.getProtocol().getRiderSettingsModel()

  @TestOnly
  fun flushRegistryModel() {
    pushRegistryToModel()
  }

  internal suspend fun initialize() {
    val registryManager = RegistryManager.getInstanceAsync()
    // Waiting here means the key listing below and the first push only run once loading has
    // finished.
    registryManager.awaitRegistryLoad()

    // Listeners go only on the keys listed at this moment, and each one is removed when the scope
    // ends.
    Registry.getAll().forEach { key ->
      key.addListener(object : RegistryValueListener {
        override fun afterValueChanged(value: RegistryValue) {
          registryChangeFlow.tryEmit(Unit)
        }
      }, scope)
    }

    // UNDISPATCHED subscribes before the initial push below. With the 100 ms debounce, three
    // changes made 30 ms apart produce one push, about 100 ms after the last change.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
      registryChangeFlow
        .debounce(100.milliseconds)
        .collectLatest {
        pushRegistryToModel()
      }
    }

    // This gives the model a full snapshot before any change signal arrives.
    pushRegistryToModel()
  }

  internal fun pushRegistryToModel() {
    // Every value is sent as its string form, and the whole list replaces the previous one.
    val registryConfig = Registry.getAll().map { registryValue -> RegistryPair(registryValue.key, registryValue.asString()) }
    settingsModel.registry.set(registryConfig)
  }

  class Listener : RootExtListener<RiderSettingsModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: RiderSettingsModel) {
      // The handler runs on Dispatchers.Default, and the service is obtained asynchronously before
      // initialize is awaited.
      model.initRegistrySynchronization.setSuspend(handlerScheduler = Dispatchers.Default.asRdScheduler) { _, _ ->
        (session as ComponentManagerEx).getServiceAsync(RegistrySynchronizer::class.java).initialize()
      }
    }
  }
}
