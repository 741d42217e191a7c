// Stand-in for the host platform's application: services, message bus, the UI thread (the AWT event
// queue, headless) and a read/write lock.
package com.intellij.openapi.application.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationListener
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.serviceContainer.ComponentManagerImpl
import java.awt.EventQueue
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

open class ApplicationImpl(private val unitTestMode: Boolean = false) : ComponentManagerImpl(null), ApplicationEx {
  /** Set when the application was asked to restart; this host then closes and leaves the new start to the user. */
  @Volatile var restartRequested = false
    private set
  private val lock = ReentrantReadWriteLock()
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "ApplicationImpl pooled thread").apply { isDaemon = true } }
  private val listeners = CopyOnWriteArrayList<ApplicationListener>()

  override fun isLightService(serviceClass: Class<*>) = isLightServiceOfLevel(serviceClass, Service.Level.APP)

  override fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
  /**
   * The modality state is ignored, so the runnable goes onto the AWT queue at once. The platform
   * holds it until that modality allows it to run.
   */
  override fun invokeLater(runnable: Runnable, state: ModalityState) = EventQueue.invokeLater(runnable)
  override fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(runnable)
  override fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)

  override fun isDispatchThread() = EventQueue.isDispatchThread()
  override fun assertIsDispatchThread() = check(isDispatchThread) { "Access is allowed from the event dispatch thread only" }
  override fun assertIsNonDispatchThread() = check(!isDispatchThread) { "Access from the event dispatch thread is not allowed" }
  override fun assertReadAccessAllowed() = check(isReadAccessAllowed) { "Read access is allowed from inside read-action only" }
  override fun assertWriteAccessAllowed() = check(isWriteAccessAllowed) { "Write access is allowed inside write-action only" }
  override fun isReadAccessAllowed() = isDispatchThread || lock.readHoldCount > 0 || lock.isWriteLockedByCurrentThread
  override fun isWriteAccessAllowed() = lock.isWriteLockedByCurrentThread
  /**
   * This is true when any thread waits on the lock, readers included, whereas the platform reports
   * only a pending write action.
   */
  override fun isWriteActionPending() = lock.hasQueuedThreads()

  override fun runReadAction(action: Runnable) = lock.read { action.run() }
  override fun <T> runReadAction(computation: Computable<T>): T = lock.read { computation.compute() }
  override fun runWriteAction(action: Runnable) = runWriteAction(Computable { action.run() })
  /**
   * This runs on whatever thread calls it, while the platform requires write actions on the UI
   * thread.
   */
  override fun <T> runWriteAction(computation: Computable<T>): T {
    listeners.forEach { it.beforeWriteActionStart(computation) }
    return lock.write {
      listeners.forEach { it.writeActionStarted(computation) }
      try {
        computation.compute()
      }
      finally {
        listeners.forEach { it.writeActionFinished(computation) }
      }
    }.also { listeners.forEach { it.afterWriteActionFinished(computation) } }
  }

  override fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)
  override fun <T> executeOnPooledThread(action: Callable<T>): Future<T> = pool.submit(action)

  override fun isUnitTestMode() = unitTestMode
  /** Headless unless -Didea.console.ui=true makes the console the UI (dialogs answered there, tool window tabs kept). */
  override fun isHeadlessEnvironment() = !java.lang.Boolean.getBoolean("idea.console.ui")
  override fun isCommandLine() = true
  override fun isInternal() = java.lang.Boolean.getBoolean("idea.is.internal")
  override fun isEAP() = false
  override fun saveAll() = com.intellij.configurationStore.ComponentStore.saveAll()
  override fun getDefaultModalityState(): ModalityState = ModalityState.nonModal()

  override fun addApplicationListener(listener: ApplicationListener, parent: Disposable) {
    listeners.add(listener)
    Disposer.register(parent) { listeners.remove(listener) }
  }

  /** Asks the listeners, tells them the application exits, then disposes it. */
  override fun exit() {
    if (listeners.any { !it.canExitApplication() }) return
    listeners.forEach { it.applicationExiting() }
    Disposer.dispose(this)
  }

  override fun restart(exitConfirmed: Boolean) = exit(false, exitConfirmed, true)

  /**
   * force and exitConfirmed are ignored here, so listeners can still veto in exit(). The platform
   * skips that check when forced.
   */
  override fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    restartRequested = restart
    // the lifecycle listeners hear of it first, as at the launcher's quit (the backends are asked to shut down)
    messageBus.syncPublisher(com.intellij.ide.AppLifecycleListener.TOPIC).appWillBeClosed(restart)
    messageBus.syncPublisher(com.intellij.ide.AppLifecycleListener.TOPIC).appClosing()
    exit()
  }

  override fun dispose() {
    super.dispose()
    pool.shutdownNow()
  }
}
