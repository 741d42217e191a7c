/*
 * Runs a popup-showing block and, for modal popups, then blocks the dispatch thread in a secondary
 * event loop until a lifetime definition ends. The companion picks the context, runs the block,
 * then disposes the context. Only the modal context's dispose waits, and any failure there
 * terminates the definition.
 */
package com.jetbrains.rider.services.popups.nova.impl

import com.intellij.concurrency.ThreadContext
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.use
import com.intellij.util.application
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.lifetime.plusAssign
import java.awt.SecondaryLoop

sealed class RiderModalPopupCookie: Disposable {
  companion object {
    private val LOG: Logger = Logger.getInstance(RiderModalPopupCookie::class.java)

    /**
     * For a modal popup this returns only once the definition's lifetime has ended or the wait has
     * failed.
     */
    fun using(modal: Boolean, protocol: IProtocol, definition: LifetimeDefinition, block: () -> Unit) {
      application.assertIsDispatchThread()

      val cookie = if (modal) ModalContext(protocol, definition) else NonModalContext

      if (LOG.isTraceEnabled) LOG.trace("Submitting transaction to show popup")
      cookie.use {
        block()
      }
    }
  }

  private class ModalContext(protocol: IProtocol, private val definition: LifetimeDefinition): RiderModalPopupCookie() {
    private val dispatcher = protocol.scheduler.asRdDispatcher

    init {
      if (LOG.isTraceEnabled) LOG.trace(">> modal popup")
    }

    override fun dispose() {
      try {
        val lifetime: Lifetime = definition.lifetime
        if (lifetime.isNotAlive) return

        val loop: SecondaryLoop = IdeEventQueue.getInstance().createSecondaryLoop()
        // This is registered before entering the loop, so terminating the definition exits the
        // loop and lets dispose return.
        lifetime += { loop.exit() }
          
        dispatcher.repost()
        if (LOG.isTraceEnabled) LOG.trace("Starting the secondary event loop")
        ThreadContext.resetThreadContext {
          // If the loop cannot start, terminating the definition still ends everything bound to
          // its lifetime.
          if (!loop.enter()) {
            definition.terminate()
            LOG.error("Cannot create secondary loop")
          }
        }
      } catch (t: Throwable) {
        // Failures also terminate the definition, so its lifetime is not left open.
        LOG.error(t)
        definition.terminate()
      } finally {
        if (LOG.isTraceEnabled) LOG.trace("<< modal popup")
      }
    }
  }

  private object NonModalContext: RiderModalPopupCookie() {
    init {
      if (LOG.isTraceEnabled) LOG.trace(">> non modal popup")
    }

    override fun dispose() {
      if (LOG.isTraceEnabled) LOG.trace("<< non modal popup")
    }
  }
}
