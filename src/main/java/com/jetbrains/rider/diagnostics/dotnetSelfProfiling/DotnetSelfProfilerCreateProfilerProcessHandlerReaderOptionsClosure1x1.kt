package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

import com.intellij.util.io.BaseDataReader
import com.intellij.util.io.BaseOutputReader

class DotnetSelfProfilerCreateProfilerProcessHandlerReaderOptionsClosure1x1 internal constructor() : BaseOutputReader.Options() {
  /**
   * Only complete lines are delivered to listeners; a trailing partial line waits for its line
   * ending.
   */
  override fun sendIncompleteLines() = false

  /**
   * Non-blocking policy: the reader polls and sleeps between reads instead of blocking on the
   * stream.
   */
  override fun policy() = BaseDataReader.SleepingPolicy.NON_BLOCKING
}
