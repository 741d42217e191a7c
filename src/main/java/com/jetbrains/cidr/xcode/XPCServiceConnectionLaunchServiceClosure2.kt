/*
 * Sends the service's stdout to debug logging and its stderr to info logging. On termination it
 * releases the proxy and invalidates and releases the connection, then tells the delegate. It
 * clears the process handler and the latch, so later waits throw UnavailableException until a
 * restart sets a new latch.
 */
package com.jetbrains.cidr.xcode

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Key
import com.intellij.ui.mac.foundation.Foundation

/**
 * Handles console output and termination of the service process.
 */
class XPCServiceConnectionLaunchServiceClosure2 internal constructor(private val connection: XPCServiceConnection,
                                                                      private val extraSearchPaths: List<String>,
                                                                      private val extraArguments: List<String>) : ProcessAdapter() {
  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    if (ProcessOutputType.isStdout(outputType)) {
      XCLog.LOG.debug(event.text.trim())
    }
    else if (ProcessOutputType.isStderr(outputType)) {
      XCLog.LOG.info(event.text.trim())
    }
  }

  override fun processTerminated(event: ProcessEvent) {
    Foundation.cfRelease(connection.service)
    connection.service = null
    Foundation.invoke(connection.connection, "invalidate")
    Foundation.cfRelease(connection.connection)
    connection.connection = null
    connection.delegate.onDisconnect()

    connection.serviceProcessHandler = null
    connection.connectLatch = null

    // With restartLimit 3, the first two terminations count 1 and 2 and restart, and the third
    // stops. With limit 0 or in unit test mode, the count is skipped and restart always happens.
    if (ApplicationManager.getApplication().isUnitTestMode
      || connection.restartLimit == 0
      || connection.serviceTerminationCount.incrementAndGet() < connection.restartLimit
    ) {
      // No uuidOverride is passed, so a new service process with a new UUID is launched.
      connection.establishConnection(extraSearchPaths, extraArguments)
    }
  }
}
