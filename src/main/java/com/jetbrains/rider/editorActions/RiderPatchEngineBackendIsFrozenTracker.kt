/*
 * Keeps, for each client app session, a flag telling whether the backend is frozen. On creation it
 * launches a coroutine that waits for the registry to load and mirrors the freeze-timeout key into
 * a state flow, by an initial read and by a change listener. It then collects that flow with
 * collectLatest, and the flag is reset to false when the coroutine completes. A project startup
 * activity fetches the service so that it gets created.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.util.application
import com.jetbrains.rdclient.client.getFrontendProjectSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class RiderPatchEngineBackendIsFrozenTracker(session: ClientAppSession, scope: CoroutineScope) {
  internal val isFrozen: AtomicBoolean = AtomicBoolean(false)
  fun isBackendFrozen(): Boolean = isFrozen.get()

  init {
    // UNDISPATCHED runs the body in the caller's thread until its first suspension, at awaitLoad.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
      Registry.awaitLoad()
      val flowFreezeTimeoutMs = MutableStateFlow(-1)

      val lock = Any()
      fun updateTimeout() {
        // Holding the lock makes each read and write one step, so a stale read cannot overwrite a
        // newer value.
        synchronized(lock) {
          // An absent key reads as -1.
          flowFreezeTimeoutMs.value = Registry.intValue(backendIsFrozenKey, -1)
        }
      }

      val regValue = Registry.get(backendIsFrozenKey)
      // The listener is registered before the first read, so a change in between is not lost. It
      // is tied to this coroutine's lifetime.
      regValue.addListener(object : RegistryValueListener {
        override fun afterValueChanged(value: RegistryValue) {
          updateTimeout()
        }
      }, this@launch)
      updateTimeout()

      // collectLatest cancels handling of the previous timeout whenever a new one arrives, and
      // StateFlow skips values equal to the current one.
      flowFreezeTimeoutMs.collectLatest(RiderPatchEngineBackendIsFrozenTrackerClosure1x2(this@RiderPatchEngineBackendIsFrozenTracker, session, this@launch))
    }.invokeOnCompletion { isFrozen.set(false) }
  }

  companion object {
    private val logger = Logger.getInstance(Companion::class.java)
    const val backendIsFrozenKey = "patch.engine.backend.freeze.timeout"

    fun getInstance(session: ClientAppSession): RiderPatchEngineBackendIsFrozenTracker =
      session.getService(RiderPatchEngineBackendIsFrozenTracker::class.java) ?: error("Can't find service for $session")
  }

  class AutoLoader : ProjectActivity {
    @Suppress("LocalVariableName")
    override suspend fun execute(project: Project) {
      try {
        getInstance(project.getFrontendProjectSession().appSession)
        // The activity suspends until cancelled, so the catch block also runs on normal
        // cancellation.
        awaitCancellation()
      } catch (e: Throwable) {
        val _100ms = Registry.intValue(backendIsFrozenKey, -1)
        // In unit-test mode, a positive timeout is logged as an error unless the allow-in-tests
        // key is set.
        if (application.isUnitTestMode && _100ms > 0) {
          val allowed = "$backendIsFrozenKey.allow.in.tests"
          if (Registry.`is`(allowed)) {
            logger.info("$allowed is true.")
          }
          else {
            logger.error("$backendIsFrozenKey must not be enabled in test by default because it will lead to instability. " +
                         "Use $allowed if you want to enable this behavior forcibly")
          }
        }
        // The exception is rethrown, so cancellation and failure still propagate.
        throw e
      }
    }
  }
}
