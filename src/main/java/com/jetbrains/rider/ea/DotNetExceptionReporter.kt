/*
 * Reports IDE errors to a reports service and builds the text that goes with each one. `submit`
 * finds a project for the UI component and returns right away. A cancellable background task then
 * picks credentials, uploads each event's attachments, and builds a description per event through
 * `buildExceptionDescription`. It sends all events in one request and passes the outcome to the
 * consumer and to a notification. `getExceptionText` handles backend exceptions and JVM throwables
 * differently. `createSummaryAndText` caps the summary at 200 characters and keeps the full
 * summary in the text when it was cut.
 */
package com.jetbrains.rider.ea

import com.intellij.diagnostic.DiagnosticBundle
import com.intellij.diagnostic.ITNReporter
import com.intellij.ide.DataManager
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.openapi.rd.util.launchWithBackgroundProgress
import com.intellij.util.Consumer
import com.jetbrains.rider.ea.authorization.CredentialsState
import com.jetbrains.rider.ea.authorization.RiderCredentialsProvider

import java.awt.Component

import java.util.concurrent.CancellationException
import com.intellij.diagnostic.AbstractMessage
import com.intellij.ide.FeedbackDescriptionProvider
import com.intellij.idea.IdeaLogger
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.ex.ApplicationInfoEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.system.CpuArch
import com.intellij.util.system.OS
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.diagnostics.BackendException
import com.jetbrains.rider.NetCoreUtil
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking

class DotNetExceptionReporter: ITNReporter() {

    /**
     * Holds one listener instance that every notification posted by `submit` reuses, so links in
     * the server's report text can be opened.
     */
    object Util {
        internal val REPORTS_URL_OPENING_LISTENER = NotificationListener.UrlOpeningListener(false)
    }

    override fun getReportActionText(): String = DiagnosticBundle.message("error.report.to.jetbrains.action")

    /**
     * Returns the login of the stored submit credentials, or null when none are stored.
     */
    override fun getReporterAccount(): String? {
        return RiderCredentialsProvider.getInstance().getSubmitCredentials()?.login
    }

    /**
     * The dialog's result is ignored here; the next `getReporterAccount` call reads whatever the
     * provider then holds.
     */
    override fun changeReporterAccount(parentComponent: Component) {
        RiderCredentialsProvider.getInstance().showAndGetCredentials(parentComponent, null)
    }

    /**
     * Returns before anything is sent; the consumer gets its result later from the background
     * task, or a FAILED info on error or cancellation.
     */
    override fun submit(
        events: Array<out IdeaLoggingEvent>,
        additionalInfo: String?,
        parentComponent: Component,
        consumer: Consumer<in SubmittedReportInfo>): Boolean {

        val dataContext = DataManager.getInstance().getDataContext(parentComponent)
        // Falls back to the default project when the component has no project, so the task still
        // has a lifetime and a progress owner.
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: ProjectManager.getInstance().getDefaultProject()
        // The task is bound to the project's lifetime, and the true argument makes the progress
        // cancellable.
        project.getLifetime().launchWithBackgroundProgress(project, DotNetReporterBundle.message("rider.ea.submit.progress.message"), true) {
            try {
                // Stored submit credentials take priority; the provider's default credentials are
                // used only when none are stored.
                val credentials = (RiderCredentialsProvider.getInstance().getSubmitCredentials()
                                   ?: RiderCredentialsProvider.getInstance().getDefaultCredentials());

                val reportResult = submitError(credentials, events, additionalInfo, project)

                // Only the first result entry is used. With no entries, a NEW_ISSUE info without a
                // URL is built, carrying a bundle message as its second argument.
                val reportInfo = reportResult.entries.firstOrNull()?.let {
                    SubmittedReportInfo(it.url, it.issueId, it.status)
                }?: SubmittedReportInfo(
                    null,
                    DotNetReporterBundle.message("rider.ea.submitted.message"),
                    SubmittedReportInfo.SubmissionStatus.NEW_ISSUE);

                consumer.consume(reportInfo)

                // The notification body is the server-supplied result text, so the listener must
                // be set before `notify` for links in it to work.
                Notification("Rider Error Report", DiagnosticBundle.message("error.report.title"),
                             reportResult.text,
                             NotificationType.INFORMATION).apply {
                    setListener(Util.REPORTS_URL_OPENING_LISTENER)
                    setImportant(false)
                }.notify(project)

            } catch (ce: CancellationException) {
                // FAILED is reported before rethrowing, so the caller is not left waiting and
                // coroutine cancellation still propagates.
                consumer.consume(SubmittedReportInfo(SubmittedReportInfo.SubmissionStatus.FAILED));
                throw ce
            } catch (th: Throwable) {
                // Any other error is logged and turned into FAILED without rethrowing, so the task
                // ends normally.
                LOG.warn("Submitting feedback error", th)
                consumer.consume(SubmittedReportInfo(SubmittedReportInfo.SubmissionStatus.FAILED));
            }
        }
        return true;
    }

    /**
     * The endpoint URL is read once and used for every upload. Events are handled one after
     * another: each event's attachments are uploaded before its description is built, and only
     * then is the single combined request sent.
     */
    private suspend fun submitError(credentials: CredentialsState,
              events: Array<out IdeaLoggingEvent>,
              additionalInfo: String?, project: Project): ReportResult {
        val endpointUrl = DotNetReporterEndpoints.getLastKnownEndpointUrl()
        val errorBeans = mutableListOf<ExceptionBean>()

        events.forEach { event ->
            val attachments = event.attachments.map { attach -> ExceptionAttachment(attach) }
            val uploadedItems = DotNetReporterUploads.uploadAttachments(attachments, endpointUrl)
            // Gets the same wrapped attachments that were uploaded, so a `jbr_err.txt` among them
            // is also embedded in the text.
            val errorDescription = buildExceptionDescription(event, project, attachments)

            errorBeans += ExceptionBean(errorDescription.summary, additionalInfo, errorDescription.text, errorDescription.pluginName,
                                        errorDescription.pluginVersion, uploadedItems)
        }

        val reportRequestBean = ExceptionReporterRequestBean(errorBeans, credentials)
        return DotNetReportsService.getInstance().sendReport(reportRequestBean)
    }
}

/**
 * Top-level logger shared by the reporter class and the helper functions below.
 */
private val LOG = Logger.getInstance(DotNetExceptionReporter::class.java)

/**
 * Used by `findKnownPluginName` to attribute an error to a plugin by namespace when the event has
 * no plugin descriptor.
 */
private val knownNamespacesToPluginName = mapOf("JetBrains.ReSharper.Plugins.Unity" to "Unity Support",
                                                "JetBrains.ReSharper.Plugins.FSharp" to "F# Support")

/**
 * Layout of the result: a header line, then a block for non-bundled plugins, then `jbr_err.txt`
 * content and the exception text. After that come key = value blocks separated by blank lines,
 * then text from the description providers. The summary from `getExceptionText` is returned
 * unchanged.
 */
@Suppress("UnstableApiUsage")
internal fun buildExceptionDescription(event: IdeaLoggingEvent,
                                       project: Project?,
                                       attachments: List<ExceptionAttachment>): ExceptionDescription {
  val t = event.throwable
  val descriptionBuilder = StringBuilder()

  val applicationInfoEx = ApplicationInfoEx.getInstanceEx()
  val applicationNamesInfo = ApplicationNamesInfo.getInstance()
  val application = ApplicationManager.getApplication()

  // Both dates are moved to the UTC offset, so the formatted strings do not depend on the local
  // time zone.
  val buildDate = applicationInfoEx.buildDate.toInstant().atOffset(ZoneOffset.UTC)
  val timestamp = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(buildDate)
  val majorReleaseBuildDate = applicationInfoEx.majorReleaseBuildDate.toInstant().atOffset(ZoneOffset.UTC)

  val build = applicationInfoEx.build
  val asStringWithAllDetails = build.asString()
  // Strip a leading "<product code>-" prefix from the build number, if present
  val buildNumber = if (asStringWithAllDetails.startsWith(build.productCode + "-"))
                      // The offset is the code length plus one, so the dash is dropped too.
                      asStringWithAllDetails.substring(build.productCode.length + 1)
                    else asStringWithAllDetails
  val plugin = event.plugin

  descriptionBuilder.append("${applicationNamesInfo.fullProductName} ${applicationInfoEx.majorVersion}.${applicationInfoEx.minorVersion} Build ${applicationInfoEx.apiVersion} Date $timestamp")
    .append('\n')
  // Bundled plugins get no header block but still feed `plugin.name` and `plugin.version` below.
  if (plugin != null && !plugin.isBundled) {
    descriptionBuilder.append('\n')
    descriptionBuilder.append("Plugin Name: ${plugin.name}").append('\n')
    descriptionBuilder.append("Plugin Version: ${plugin.version}").append('\n')
  }

  val summaryAndText = getExceptionText(event)
  // Without a plugin descriptor the name comes from a namespace scan of the exception text, and
  // the version stays null.
  val pluginName = plugin?.name ?: findKnownPluginName(summaryAndText.text)
  val pluginVersion = plugin?.version

  // Crash-file content goes before the exception text; when there is no such attachment nothing is
  // added.
  appendErrorFileContent(descriptionBuilder, attachments)

  descriptionBuilder.append('\n')
  descriptionBuilder.append(summaryAndText.text).append('\n')
  descriptionBuilder.append('\n')
  descriptionBuilder.append("last.action = ${IdeaLogger.ourLastActionId}").append('\n')
  if (pluginName != null) {
    descriptionBuilder.append("plugin.name = $pluginName").append('\n')
  }
  if (pluginVersion != null) {
    descriptionBuilder.append("plugin.version = $pluginVersion").append('\n')
  }
  descriptionBuilder.append('\n')
  descriptionBuilder.append("protocol.version = 1.1").append('\n')
  descriptionBuilder.append("app.name = ").append(applicationNamesInfo.productName).append('\n')
  descriptionBuilder.append("app.name.full = ").append(applicationNamesInfo.fullProductName).append('\n')
  descriptionBuilder.append("app.name.version = ").append(applicationInfoEx.versionName).append('\n')
  descriptionBuilder.append("app.eap = ").append(applicationInfoEx.isEAP).append('\n')
  descriptionBuilder.append("app.internal = ").append(application.isInternal).append('\n')
  descriptionBuilder.append("app.build = ").append(applicationInfoEx.apiVersion).append('\n')
  descriptionBuilder.append("app.version.major = ").append(applicationInfoEx.majorVersion).append('\n')
  descriptionBuilder.append("app.version.minor = ").append(applicationInfoEx.minorVersion).append('\n')
  descriptionBuilder.append("app.build.date = ").append(timestamp).append('\n')
  descriptionBuilder.append("app.build.date.release = ").append(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(majorReleaseBuildDate))
    .append('\n')
  descriptionBuilder.append("app.product.code = ").append(build.productCode).append('\n')
  descriptionBuilder.append("app.build.number = ").append(buildNumber).append('\n')
  descriptionBuilder.append('\n')
  // The emulation marker is appended with no space after the architecture.
  descriptionBuilder.append("os.cpu.arch = ").append(CpuArch.CURRENT).append(if (CpuArch.isEmulated()) "(emulated)" else "").append('\n')
  descriptionBuilder.append("os.name = ").append(OS.CURRENT.name).append('\n')
  descriptionBuilder.append("os.version = ").append(OS.CURRENT.version()).append('\n')
  descriptionBuilder.append("java.version = ").append(SystemInfo.JAVA_RUNTIME_VERSION).append('\n')
  descriptionBuilder.append("java.vm.vendor = ").append(SystemInfo.JAVA_VENDOR).append('\n')
  descriptionBuilder.append('\n')
  descriptionBuilder.append("UIUtil.isRetina = ").append(UIUtil.isRetina()).append('\n')
  descriptionBuilder.append("JBUI.isHiDPI() = ").append(JBUIScale.isUsrHiDPI()).append('\n')
  // The factor is 2 when either flag is true. For example, Retina false and HiDPI true gives 2;
  // only both false gives 1.
  val imageScaleFactor = if (JBUIScale.isUsrHiDPI() || UIUtil.isRetina()) 2 else 1
  descriptionBuilder.append("ImageScaleFactor = ").append(imageScaleFactor).append('\n')

  descriptionBuilder.append('\n')
  descriptionBuilder.append("netcore = ").append(NetCoreUtil.runOnNetCore()).append('\n')
  descriptionBuilder.append('\n')

  // Each provider runs blocking on the calling thread. A failure is logged and skipped so later
  // providers still contribute, and a null or empty result adds nothing.
  @Suppress("DEPRECATION")
  application.extensionArea.getExtensionPoint<FeedbackDescriptionProvider>("com.intellij.feedbackDescriptionProvider").extensions.forEach { provider ->
    try {
      val descString = runBlocking {
        provider.getDescription(project)
      }
      if (!descString.isNullOrEmpty()) {
        descriptionBuilder.append(descString).append('\n')
        descriptionBuilder.append('\n')
      }
    }
    catch (e: Throwable) {
      LOG.error(e)
    }
  }

  return ExceptionDescription(summaryAndText.summary, descriptionBuilder.toString(), pluginName, pluginVersion)
}

fun getExceptionText(event: IdeaLoggingEvent): ExceptionSummaryAndText {
  // A backend exception may be the event's own throwable or the throwable of an `AbstractMessage`
  // carried as event data.
  val backendException = event.throwable as? BackendException ?: (event.data as? AbstractMessage)?.throwable as? BackendException
  if (backendException != null) {
    val lines = backendException
      .exceptionText
      .split("\n")
    // The description is the trimmed lines up to the first empty line, joined by spaces. For
    // example, "A\nB\n\nat X\nat Y" gives "A B".
    val exceptionDescription = lines.map { it.trim() }.takeWhile { it.isNotEmpty() }.joinToString(" ")
    // Drops the lines before the first blank one, then the blank separator itself. The example
    // above gives "at X\nat Y"; with no blank line the stack trace is empty.
    val exceptionStacktrace = lines.dropWhile { it.isNotBlank() }.drop(1).joinToString("\n")
    return createSummaryAndText(exceptionDescription, exceptionStacktrace)
  }

  val throwableText = event.throwableText
  if (throwableText.isBlank()) {
    // Blank throwable text means there is no exception to parse, so the event message or a
    // placeholder becomes the summary.
    val message = event.message ?: "(null event message)"
    return createSummaryAndText(message, "(no exception instance)")
  }

  // Exception message can contain ": " sequences
  val topLine = throwableText.lineSequence().first().split(": ", limit = 2)
  // `split` always yields at least one element, so index 0 is safe, while the message part may be
  // absent.
  val exceptionClass = topLine[0]
  val exceptionItself = topLine.getOrNull(1)
  // Uses the simple class name. For example, "java.io.IOException: disk" with event message "Write
  // failed" gives "IOException: Write failed (disk)". The throwable's own message is omitted when
  // it equals the event message, and `java.lang.Throwable` gets no prefix.
  val exceptionPackageSuffix = if (exceptionClass == "java.lang.Throwable") ""
                               else "${exceptionClass.substring(exceptionClass.lastIndexOf('.') + 1)}: "
  val exceptionDescription = "${exceptionPackageSuffix}${event.message ?: ""}${if (exceptionItself != null && exceptionItself != event.message) " (${exceptionItself})" else ""}"
  val exceptionStackTrace = "--- JAVA_EXCEPTION ---\n" + throwableText
  return createSummaryAndText(exceptionDescription, exceptionStackTrace)
}

private fun createSummaryAndText(longSummary: String, text: String): ExceptionSummaryAndText {
  // Summaries over 200 characters are shortened with an ellipsis at the end. The full summary is
  // then prepended to the text, followed by a blank line, so nothing is lost.
  val summary = StringUtil.shortenTextWithEllipsis(longSummary, 200, 0, false)
  return ExceptionSummaryAndText(summary, (if (summary != longSummary) "${longSummary}\n\n" else "") + text)
}

private fun appendErrorFileContent(descriptionBuilder: StringBuilder, attachments: List<ExceptionAttachment>) {
  // Only the first attachment with this exact name is used; without one the builder is left
  // untouched.
  val errorFileAttachment = attachments.find { it.attachment.name == "jbr_err.txt" } ?: return
  descriptionBuilder.append('\n')
  try {
    // Reads the whole stream as UTF-8. A read failure is logged, and the description keeps only
    // the newline added above.
    errorFileAttachment.attachment.openContentStream().use {
      descriptionBuilder.append(String(it.readAllBytes(), Charsets.UTF_8)).append('\n')
    }
  }
  catch (e: Throwable) {
    LOG.warn(e)
  }
}

private fun findKnownPluginName(throwableText: String): String? {
  // Plain substring match. The first namespace in the map's insertion order wins, and null is
  // returned when none occurs.
  for ((namespace, pluginName) in knownNamespacesToPluginName) {
    if (throwableText.contains(namespace)) {
      return pluginName
    }
  }
  return null
}
