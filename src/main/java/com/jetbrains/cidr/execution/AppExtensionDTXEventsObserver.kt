package com.jetbrains.cidr.execution

/**
 * Told of the events the device service reports while app extensions are debugged.
 */
interface AppExtensionDTXEventsObserver {
  /** An extension's XPC service with [bundleId] started as [pid], on behalf of the process [requestedByPID]. */
  fun onXpcServiceObserved(bundleId: String, pid: Int, requestedByPID: Int)

  /** The observed process [pid] ended. */
  fun onPidDied(pid: Int)

  /** The observed process [pid] wrote [text]. */
  fun onOutputReceived(text: String, pid: Int)

  /** The connection to the instruments service was lost. */
  fun onInstrumentsServiceDisconnect()
}
