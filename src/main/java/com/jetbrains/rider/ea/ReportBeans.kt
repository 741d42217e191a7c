package com.jetbrains.rider.ea

import com.intellij.openapi.diagnostic.SubmittedReportInfo.SubmissionStatus
import com.jetbrains.rider.ea.authorization.CredentialsState
import org.jetbrains.concurrency.AsyncPromise

/** One exception as it is reported: its summary, the user's comment, the full text, the plug-in it is put on, and its uploaded attachments. */
data class ExceptionBean(
  val summary: String,
  val comment: String?,
  val description: String,
  val tag: String?,
  val pluginVersion: String?,
  val attachments: List<String>
)

/** A report of one or more exceptions, sent with the reporter's credentials. */
data class ExceptionReporterRequestBean(val exceptions: List<ExceptionBean>, val credentialsState: CredentialsState)

/** An exception's summary line and its text, as the report shows them. */
data class ExceptionSummaryAndText(val summary: String, val text: String)

/** The description of an exception for its report, and the plug-in it came from. */
data class ExceptionDescription(val summary: String, val text: String, val pluginName: String?, val pluginVersion: String?)

/** A report waiting in the queue, and the promise its sender waits on. */
class ReportJob(val requestBean: ExceptionReporterRequestBean, val reportPromise: AsyncPromise<ReportResult>)

/** Whether the service took the report. */
enum class ResponseStatus { SUCCESS, ERROR }

/** What the service made of one exception: the issue it went to and its address. */
data class ReportResultEntry(val issueId: String?, val url: String?, val message: String, val status: SubmissionStatus)

/** The service's answer to a report: a text for the user, the overall status and one entry per outcome. */
data class ReportResult(val text: String, val status: ResponseStatus, val entries: List<ReportResultEntry>)

/** Writes a report as the service's request. */
interface ExceptionAnalyzerRequestWriter {
  suspend fun makeRequest(requestBean: ExceptionReporterRequestBean, actionId: String, addVersionTag: Boolean): String
}

/** Reads the service's answer to a report. */
interface ExceptionAnalyzerResponseReader {
  fun decodeResponse(response: String): ReportResult
}
