/*
 * Keeps a ticket disposable alive while at least one registered disposable is still undisposed.
 * The base disposable is registered at construction, and tryProlong adds more. Each one gets a
 * child disposer that removes its identity hash from the shared list. The disposer that empties
 * the list disposes the ticket. All list access goes through one lock, so prolonging and removal
 * cannot interleave.
 */
package com.jetbrains.rider.globalNavigation

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class TicketDisposable(baseDisposable: Disposable) : Disposable.Default {
  /**
   * Identity hash codes of live registered disposables; an empty list means the ticket is already
   * disposed.
   */
  private val disposablesHashCodes = mutableListOf<Int>()
  private val disposablesHashCodeLock = ReentrantLock()

  init {
    disposablesHashCodeLock.withLock {
      val baseDisposableId = System.identityHashCode(baseDisposable)
      disposablesHashCodes += baseDisposableId
      registerDisposer(baseDisposable)
      if (TICKET_LOG.isDebugEnabled) {
        TICKET_LOG.debug("XX Added base disposable: $baseDisposableId")
      }
    }
  }

  /**
   * Returns false once the ticket is disposed; passing an already tracked disposable changes
   * nothing and returns true.
   */
  fun tryProlong(disposable: Disposable): Boolean {
    return disposablesHashCodeLock.withLock {
      if (disposablesHashCodes.isEmpty()) {
        return@withLock false // The ticket is disposed.
      }
      else {
        val disposableId = System.identityHashCode(disposable)
        if (disposablesHashCodes.contains(disposableId)) {
          // Base or already added disposable.
        }
        else {
          if (TICKET_LOG.isDebugEnabled) {
            TICKET_LOG.debug("XX Prolonged disposable: $disposableId")
          }
          registerDisposer(disposable)
          disposablesHashCodes += disposableId
        }
        return@withLock true // The ticket is up
      }
    }
  }

  private fun registerDisposer(disposable: Disposable) {
    // Disposer runs this child when the given disposable is disposed.
    Disposer.register(disposable, object : Disposable {
      override fun dispose() {
        disposablesHashCodeLock.withLock {
          val disposableId = System.identityHashCode(disposable)
          disposablesHashCodes.remove(disposableId)
          if (TICKET_LOG.isDebugEnabled) {
            TICKET_LOG.debug("XX Removed disposable: $disposableId")
          }
          if (disposablesHashCodes.isEmpty()) {
            Disposer.dispose(this@TicketDisposable)
            if (TICKET_LOG.isDebugEnabled) {
              TICKET_LOG.debug("XX Disposed ticket disposable: ${this@TicketDisposable}")
            }
          }
        }
      }

      override fun toString(): String = "$disposable ticket disposer of ${this@TicketDisposable}"
    })
  }
}
