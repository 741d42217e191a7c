/*
 * Supplies the "Backend" section of troubleshooting info by asking the backend's diagnostics model
 * for its general info. On the dispatch thread it waits under cancellable modal progress. On other
 * threads it blocks while the call runs on the UI thread.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.troubleshooting.GeneralTroubleInfoCollector
import com.intellij.util.application
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdclient.util.idea.callSynchronously
import com.jetbrains.rider.model.diagnosticsModel
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.protocol
import com.jetbrains.rider.settings.RdClientDotnetBundle

class RiderBackendTroubleInfoCollector : GeneralTroubleInfoCollector {
  override fun getTitle(): String  = "Backend"

  override fun collectInfo(project: Project): String {
    // On the dispatch thread the wait must show modal progress. If the backend does not answer,
    // the fallback text asking to retry later is returned.
    return if (application.isDispatchThread) {
      project.solution.diagnosticsModel.getGeneralInfo.runSynchronouslyUnderProgress(
        project,
        project.lifetime,
        RdClientDotnetBundle.message("collecting.troubleshooting.information"),
        true,
        Unit,
        "Backend is not ready yet. Try to call it one more time later.\n\n")
    }
    else {
      // The nested lifetime scopes the dispatcher allowance and the call, and the finally block
      // terminates it whichever way the call ends.
      val lifetime = project.lifetime.createNested()

      // Runs the block on the UI thread and blocks the calling thread until it returns its string.
      UIUtil.invokeAndWaitIfNeeded {
        try {
          // Changes how the protocol dispatcher behaves for the nested lifetime only, as named:
          // allow background threads and suppress pumping.
          project.protocol.scheduler.asRdDispatcher.allowBackgroundThreadAndSuppressPumping(lifetime.lifetime)
          @Suppress("USELESS_ELVIS")
          project.solution.diagnosticsModel.getGeneralInfo.callSynchronously(Unit, project.protocol, lifetime, RpcTimeouts.default) ?: ""
        }
        catch (e: Throwable) {
          // Any failure is logged as an error and gives an empty section instead of propagating.
          logger<RiderBackendTroubleInfoCollector>().error(e)
          ""
        }
        finally {
          lifetime.terminate()
        }
      }
    }
  }
}
