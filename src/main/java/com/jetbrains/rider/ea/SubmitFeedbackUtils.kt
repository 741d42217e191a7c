package com.jetbrains.rider.ea

import com.intellij.openapi.project.Project

/** Where the logs for a bug report go: packs and uploads them, giving the address of the upload. */
object SubmitFeedbackUtils {
  var uploadLogsUrlLambda: suspend (Project) -> String? = { RiderSubmitFeedbackUtil.uploadLogs(it) }
}
