// Stand-in for the host platform's progress reporters: steps and texts of the running progress, logged; a raw reporter's
// texts and fraction shown by the progress it reports to.
package com.intellij.platform.util.progress

import com.intellij.openapi.diagnostic.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt

private val LOG = Logger.getInstance("#com.intellij.platform.util.progress")

/** Where a coroutine's progress shows what its reporters report: the host's progress puts it in the coroutine's context. */
class ProgressShown(val show: (String) -> Unit) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ProgressShown>
}

/** Reports the fraction done and a text in raw form, each shown by [shown] (the progress's, if any). */
class RawProgressReporter(private val shown: ((String) -> Unit)? = null) {
  var text: String? = null
    private set
  var fraction: Double? = null
    private set

  fun text(text: String?) {
    this.text = text
    if (text != null) LOG.info("Progress: $text")
    text?.let { shown?.invoke(it) }
  }

  fun fraction(fraction: Double?) {
    this.fraction = fraction
    fraction?.let { shown?.invoke("${(it * 100).roundToInt()}%") }
  }

  var details: String? = null
    private set

  fun details(details: String?) {
    this.details = details
    if (details != null) LOG.info("Progress details: $details")
    details?.let { shown?.invoke(it) }
  }
}

/** The raw reporter of the current progress step; closing it ends the step. */
class RawProgressStepHandle(val reporter: RawProgressReporter) : AutoCloseable {
  var isClosed: Boolean = false
    private set

  override fun close() {
    isClosed = true
  }
}

suspend fun internalCurrentStepAsRaw(): RawProgressStepHandle = RawProgressStepHandle(RawProgressReporter(coroutineContext[ProgressShown]?.show))

/** Reports progress as steps of a whole of [size] units. */
class ProgressReporter(private val size: Int) {
  var done: Int = 0
    private set

  suspend fun <T> sizedStep(workLength: Int, text: String? = null, action: suspend () -> T): T {
    if (text != null) LOG.info("Progress: $text")
    try {
      return action()
    }
    finally {
      done = minOf(size, done + workLength)
    }
  }
}

suspend fun <T> reportProgress(size: Int = 100, action: suspend (reporter: ProgressReporter) -> T): T = action(ProgressReporter(size))

suspend fun <T> reportRawProgress(action: suspend (reporter: RawProgressReporter) -> T): T = action(RawProgressReporter())

/** Reports progress as a sequence of [size] steps, each with a text. */
class SequentialProgressReporter(val size: Int) {
  var done: Int = 0
    private set
  var text: String? = null
    private set

  /** Moves to step [endFraction] of [size] (not backwards) and shows [text]. */
  fun nextStep(endFraction: Int, text: String? = null) {
    done = maxOf(done, minOf(size, endFraction))
    this.text = text
    if (text != null) LOG.debug("Progress: $text")
  }
}

/** The sequential reporter of the current progress step; closing it ends the step. */
class SequentialProgressStepHandle(val reporter: SequentialProgressReporter) : AutoCloseable {
  var isClosed: Boolean = false
    private set

  override fun close() {
    isClosed = true
  }
}

fun internalCurrentStepAsSequential(size: Int): SequentialProgressStepHandle = SequentialProgressStepHandle(SequentialProgressReporter(size))
