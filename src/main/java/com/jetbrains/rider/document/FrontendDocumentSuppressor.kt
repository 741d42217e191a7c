/*
 * Tracks whether sending document changes should be held back, using two lifetime-scoped request
 * counters, one per DocumentSuppressionKind. released is true only when both counters are zero,
 * and shouldSuppressSendDocumentChanges is its negation. onRelease handlers run on the dispatch
 * thread whenever released turns true. forceRelease clears only the Normal counter, so
 * Uninterpretable requests still keep changes suppressed.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.and
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdclient.RiderOnly

@RiderOnly
class FrontendDocumentSuppressor {
  companion object {
    private fun isNormalReleased(it: Int) = it == 0
    private fun isUninterpretableReleased(it: Int) = it == 0

    private fun incrementUninterpretable(suppressor: FrontendDocumentSuppressor): Int {
      // Post-increment returns the old count; setting the Property value notifies subscribers,
      // which can flip released.
      return suppressor.uninterpretableSuppressionRequests.value++
    }

    private fun decrementUninterpretable(suppressor: FrontendDocumentSuppressor) {
      // This counter is never reset, so a decrement at zero is unbalanced and throws
      // IllegalArgumentException.
      require(suppressor.uninterpretableSuppressionRequests.value > 0) { "uninterpretableSuppressionRequests > 0" }
      suppressor.uninterpretableSuppressionRequests.value--
    }

    private fun incrementNormal(suppressor: FrontendDocumentSuppressor): Int {
      return suppressor.normalSuppressionRequests.value++
    }

    private fun decrementNormal(suppressor: FrontendDocumentSuppressor) {
      require(suppressor.normalSuppressionRequests.value >= 0) { "normalSuppressionRequests >= 0" }
      // the counter may already have been reset by forceRelease
      if(suppressor.normalSuppressionRequests.value==0)
        return
      suppressor.normalSuppressionRequests.value--
    }

    private fun invokeIfReleased(function: () -> Unit, isReleased: Boolean) {
      ApplicationManager.getApplication().assertIsDispatchThread()
      if (isReleased) {
        function()
      }
    }
  }

  private val normalSuppressionRequests = Property(0)
  private val uninterpretableSuppressionRequests = Property(0)

  /**
   * Example: Normal 1 and Uninterpretable 0 give false; when the Normal lifetime ends the count
   * drops to 0 and released becomes true.
   */
  val released: IPropertyView<Boolean> =
    normalSuppressionRequests.map(::isNormalReleased) and uninterpretableSuppressionRequests.map(::isUninterpretableReleased)

  fun forceRelease(): Boolean {
    normalSuppressionRequests.set(0)
    // Returns false while any Uninterpretable request is still held.
    return released.value
  }

  fun shouldSuppressSendDocumentChanges(): Boolean {
    return !released.value
  }

  /**
   * Each kind keeps its own counter; the request lasts until lifetime terminates, and overlapping
   * requests of one kind add up.
   */
  fun suppressSendDocumentChanges(lifetime: Lifetime, kind: DocumentSuppressionKind) {
    when (kind) {
      DocumentSuppressionKind.Uninterpretable -> {
        lifetime.bracket({ incrementUninterpretable(this) }) { decrementUninterpretable(this) }
      }
      DocumentSuppressionKind.Normal -> {
        lifetime.bracket({ incrementNormal(this) }) { decrementNormal(this) }
      }
    }
  }

  fun onRelease(lifetime: Lifetime, handler: () -> Unit) {
    // change also fires when released becomes false; only the transition to true invokes handler.
    released.change.advise(lifetime) { invokeIfReleased(handler, it) }
  }
}
