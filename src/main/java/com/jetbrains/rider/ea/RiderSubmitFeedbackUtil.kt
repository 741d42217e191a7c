/*
 * Opens the bug-report page in the browser with a prefilled description. Under background progress
 * it gathers build info, an optional logs link and an affected-version string, then passes the
 * text to the URL producer. When a version is found it also adds a "c" parameter. The version is
 * matched against a semicolon-separated list fetched from the last known reporter endpoint,
 * falling back to "major.minor Dev". uploadLogsAndOpenCreateIssuePage uploads logs first and still
 * opens the page if that upload is cancelled.
 */
package com.jetbrains.rider.ea

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ex.ApplicationInfoEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.customization.ExternalProductResourceUrls
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportProgress
import com.intellij.util.Url
import java.util.concurrent.CancellationException
import com.intellij.platform.util.progress.reportRawProgress

object RiderSubmitFeedbackUtil {
  private val logger = Logger.getInstance(RiderSubmitFeedbackUtil::class.java)

  private const val AFFECTED_VERSIONS_YT_FIELD_NAME = "Affected versions"

  suspend fun openCreateIssuePage(project: Project, logUrl: String?) {
    val externalProductResourceUrls = ExternalProductResourceUrls.getInstance()
    // Without a configured bug-report URL producer, nothing opens and no progress is shown.
    val bugReportUrl = externalProductResourceUrls.bugReportUrl ?: return
    return launchBrowser(project, urlProducer = bugReportUrl, logUrl = logUrl)
  }

  private suspend fun launchBrowser(project: Project, urlProducer: (String) -> Url, logUrl: String?) {
    val url = withBackgroundProgress(project, DotNetReporterBundle.message("report.a.bug.preparing.info.message")) {
      reportProgress { progressReporter ->
        val info = progressReporter.sizedStep(workLength = 50) {
          buildDescription(project)
        }
        // A failure here is logged and leaves affected null, so the page still opens, just without
        // the version line or the extra parameter.
        val affected = runCatching {
          progressReporter.sizedStep(50, DotNetReporterBundle.message("report.a.bug.affected.versions.message")) {
            val versions = getVersionList()
            findAffectedVersion(ApplicationInfoEx.getInstance(), versions)
          }
        }.getOrLogException(logger)
        val d = StringBuilder()
        d.append(info).append('\n')
        if (logUrl != null) {
          d.append("Logs: $logUrl").append('\n')
        }
        affected?.let {
          d.append("Affected versions: $it").append('\n')
        }
        // The whole text is the producer's argument; a known version also adds "c" = "Affected
        // versions: <a>", otherwise the producer's URL is used unchanged.
        urlProducer(d.toString()).let {
          affected?.let { a ->
            it.addParameters(mapOf("c" to "Affected versions: $a"))
          } ?: it
        }
      }
    }
    BrowserUtil.browse(url.toString(), project)
  }

  /**
   * Returns the first entry containing the build string, e.g. build "233.1234" matches any entry
   * containing that text; with no match or an empty list, major "2023" and minor "3" give "2023.3
   * Dev".
   */
  private fun findAffectedVersion(appInfo: ApplicationInfo, versionsList: List<String>): String {
    val buildNumber = appInfo.build.asStringWithoutProductCode()
    return versionsList.firstOrNull { it.contains(buildNumber) }
           ?: "${appInfo.majorVersion}.${appInfo.minorVersion} Dev"
  }

  private suspend fun getVersionList(): List<String> {
    // A missing endpoint, a failed request or a failed parse each yield an empty list, which leads
    // to the Dev fallback.
    val endpoint = DotNetReporterEndpoints.getLastKnownEndpointUrlSafe() ?: return emptyList()
    val versions = try {
      IExceptionSubmitter.getInstance().getVersionsListForProject("Rider", endpoint)
    }
    catch (ex: Throwable) {
      logger.warn(ex)
      return emptyList()
    }
    return try {
      // Splitting "a;;b;" gives "a", "", "b", "" and the filter drops the empty pieces, leaving
      // "a" and "b".
      versions.split(';').filter { it.any() }
    }
    catch (ex: Throwable) {
      logger.warn(ex)
      emptyList()
    }
  }

  suspend fun uploadLogsAndOpenCreateIssuePage(project: Project) {
    val uploadLogsUrl = try {
      withBackgroundProgress(project, DotNetReporterBundle.message("report.a.bug.preparing.logs.message")) {
        // A null result here opens the page without a Logs line.
        SubmitFeedbackUtils.uploadLogsUrlLambda(project)?.toString()
      }
    }
    catch (ex: CancellationException) {
      // A cancelled upload still opens the issue page, just without a logs link
      null
    }
    openCreateIssuePage(project, uploadLogsUrl)
  }

    suspend fun uploadLogs(project: Project): String? {
        // Packs logs into a zip under a cancellable progress, then uploads it by absolute path and
        // returns what the upload yields.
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
