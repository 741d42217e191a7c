/*
 * Installs the dotTrace global tool and logs whether the installation reported success.
 */
package com.jetbrains.rider.protocol

import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotTraceGlobalTool

suspend fun installDotTraceGlobalTool() {
  ReSharperProcessBase.logger.info("Install global tool")
  val success = DotTraceGlobalTool.install()
  ReSharperProcessBase.logger.info("Install global tool is finsihed. Success = $success")
}
