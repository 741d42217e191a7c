package com.jetbrains.rider.ea

import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportRawProgress

object RiderSubmitFeedbackUtil {
    suspend fun uploadLogsAndOpenCreateIssuePage(project: Project): String {
        // Packing and upload share one cancellable background progress; the returned value is
        // whatever uploadFile yields.
        val url = withBackgroundProgress(project, DotNetReporterBundle.message("report.a.bug.creating.report.title"), cancellable = true) {
            val zipFile = LogPacker.packLogs(project)
            reportRawProgress { reporter ->
                reporter.text(DotNetReporterBundle.message("report.a.bug.uploading.logs.message"))
                DotNetReporterUploads.uploadFile(zipFile.absolutePath)
            }
        }

        return url
    }
}
