package com.jetbrains.rider.ea.v4

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.SubmittedReportInfo.SubmissionStatus
import com.intellij.xml.util.XmlStringUtil
import com.intellij.xml.util.XmlUtil
import com.jetbrains.rider.ea.DotNetReporterBundle
import com.jetbrains.rider.ea.ExceptionAnalyzerResponseReader
import com.jetbrains.rider.ea.ReportResult
import com.jetbrains.rider.ea.ReportResultEntry
import com.jetbrains.rider.ea.ResponseStatus
import com.thoughtworks.xstream.XStream
import com.thoughtworks.xstream.io.xml.DomDriver
import java.io.StringReader

/**
 * Turns the XML response from the .NET Exception Analyzer into a ReportResult. Every entry carries
 * a submission status, and the entries are also rendered as HTML text. Any exception while parsing
 * becomes a single FAILED entry instead of propagating.
 */
class ExceptionAnalyzerResponseReaderV4 : ExceptionAnalyzerResponseReader {
    override fun decodeResponse(response: String): ReportResult {
        logger.info("Decoding response from .NET Exception Analyzer: $response")

        try {
            // XStream reads the XML into a DOM before mapping it onto the response classes, so the
            // whole response string is parsed in memory.
            val xStream = XStream(DomDriver())
            // Setting the class loader lets XStream resolve the response classes through this
            // plugin's loader.
            xStream.setClassLoader(ResponseResult::class.java.classLoader)
            // Only these types may be deserialized
            xStream.allowTypes(
                arrayOf(
                    ResponseResult::class.java,
                    ResponseBody::class.java,
                    ResponseResultBody::class.java,
                    ActionResult::class.java,
                    Issue::class.java,
                    Action::class.java
                )
            )
            // Processes the annotations on ResponseResult so the XML element names map onto its
            // fields.
            xStream.processAnnotations(ResponseResult::class.java)

            // A malformed document, a disallowed type or a different root type throws here, and
            // the catch below handles it.
            val responseResult = xStream.fromXML(StringReader(response)) as ResponseResult

            val reportResultEntries = mutableListOf<ReportResultEntry>()

            // Top-level errors come first in the result, each prefixed with "Error: " and marked
            // FAILED.
            val errors = responseResult.body.body.errors
            if (errors != null) {
                val errorEntries = errors.map {
                    ReportResultEntry(
                        null,
                        null,
                        DotNetReporterBundle.message("rider.ea.error.message", "Error: $it"),
                        SubmissionStatus.FAILED
                    )
                }
                reportResultEntries.addAll(errorEntries)
            }

            // Maps issue key to URL. Each action result's issues are recorded before its own
            // actions are read. An action can therefore link only to issues from its own action
            // result or an earlier one.
            val issueIds = HashMap<String, String>()
            val actionResults = responseResult.body.body.actionResults ?: emptyList()
            for (actionResult in actionResults) {
                // Action-result errors are held back here. Whether they are added depends on the
                // action entries built below.
                val key = actionResult.errors?.map {
                    ReportResultEntry(
                        null,
                        null,
                        DotNetReporterBundle.message("rider.ea.error.message", it),
                        SubmissionStatus.FAILED
                    )
                } ?: emptyList()

                // Issues with blank keys are ignored. A repeated key keeps the URL seen last.
                actionResult.issues?.filter { i -> i.key.isNotBlank() }?.forEach { i -> issueIds[i.key] = i.url }

                // Each action's code is parsed as an integer. For example, "0" gives NEW_ISSUE,
                // "1" gives DUPLICATE and "-1" gives FAILED. Any other or non-numeric code drops
                // the action.
                val value = actionResult.actions?.mapNotNull { a ->
                    val issueId = if (a.key.isBlank()) null else a.key
                    return@mapNotNull when (a.code.toIntOrNull()) {
                        0 -> {
                            // A new-issue action without a key has nothing to report, so it is
                            // dropped.
                            if (issueId.isNullOrBlank()) return@mapNotNull null

                            ReportResultEntry(
                                issueId,
                                issueIds[issueId],
                                DotNetReporterBundle.message("rider.ea.created.new.issue.message", issueId),
                                SubmissionStatus.NEW_ISSUE
                            )
                        }
                        1 -> {
                            // Same rule as code 0: a duplicate with no key is skipped.
                            if (issueId.isNullOrBlank()) return@mapNotNull null

                            ReportResultEntry(
                                issueId,
                                issueIds[issueId],
                                DotNetReporterBundle.message("rider.ea.matched.existing.exception.message", issueId),
                                SubmissionStatus.DUPLICATE
                            )
                        }
                        -1 -> {
                            // Failures are kept even without a key. A URL is looked up only when a
                            // key exists.
                            ReportResultEntry(
                                issueId,
                                issueId?.let { issueIds[it] },
                                DotNetReporterBundle.message("rider.ea.error.message", a.text),
                                SubmissionStatus.FAILED
                            )
                        }
                        else -> {
                            null
                        }
                    }
                } ?: emptyList()

                // Action entries are added before any held-back errors. For example, actions
                // [NEW_ISSUE] with errors ["x"] give NEW_ISSUE, then the FAILED "x".
                reportResultEntries.addAll(value)

                // If there were any failures for actions, ignore action errors; otherwise add them.
                if (key.isNotEmpty()) {
                    if (value.none { it.status == SubmissionStatus.FAILED }) {
                        reportResultEntries.addAll(key)
                    }
                }
            }

            // Only the exact value "success" counts. Any other value, or null, makes the result an
            // error.
            val success = responseResult.value == "success"
            return buildReportResult(reportResultEntries, issueIds, success)
        } catch (e: Throwable) {
            // There may be no application, for example outside the IDE, so logging is guarded.
            // Unit-test mode skips the error log, and the raw response is attached as detail.
            val app = ApplicationManager.getApplication()
            if (app != null && !app.isUnitTestMode) {
                logger.error("Error parsing EA result", e, response)
            }

            // Exceptions without a message fall back to a generic localized text.
            val messageText = e.message ?: DotNetReporterBundle.message("rider.ea.unknown.error.message")
            val message = DotNetReporterBundle.message("rider.ea.exception.while.parsing.message", messageText)
            return buildReportResult(
                listOf(
                    ReportResultEntry(
                        null,
                        null,
                        message,
                        SubmissionStatus.FAILED
                    )
                ), emptyMap(), false
            )
        }
    }

    /**
     * An empty entry list yields the "no messages" text and ERROR status, even when the server
     * reported success.
     */
    private fun buildReportResult(
        entries: List<ReportResultEntry>,
        issues: Map<String, String>,
        isSuccess: Boolean
    ): ReportResult {
        // Entries are joined with HTML line breaks and wrapped in HTML only when at least one
        // entry exists.
        var text = entries.joinToString("<br/>") { describeEntry(issues, it) }
        if (entries.isNotEmpty()) {
            text = XmlStringUtil.wrapInHtml(text)
        } else {
            text = DotNetReporterBundle.message("rider.ea.no.messages.received.message")
        }
        val status = if (isSuccess && entries.isNotEmpty()) ResponseStatus.SUCCESS else ResponseStatus.ERROR
        return ReportResult(text, status, entries)
    }

    /**
     * Every occurrence of the issue key in the escaped message becomes a link when a URL is known.
     * Otherwise the text stays as is.
     */
    private fun formatEntryMessage(issues: Map<String, String>, entry: ReportResultEntry): String {
        val key = entry.issueId
        val escaped = XmlUtil.escape(entry.message)
        if (key.isNullOrBlank()) return escaped

        return escaped.replace(
            key,
            if (issues.containsKey(key)) "<a href=\"${issues[key]}\">$key</a>" else key
        )
    }

    /**
     * Only NEW_ISSUE and DUPLICATE entries get links. FAILED entries are only escaped, even when
     * they carry an issue key.
     */
    private fun describeEntry(issues: Map<String, String>, entry: ReportResultEntry): CharSequence {
        return when (entry.status) {
            SubmissionStatus.NEW_ISSUE -> formatEntryMessage(issues, entry)
            SubmissionStatus.DUPLICATE -> formatEntryMessage(issues, entry)
            else -> XmlUtil.escape(entry.message)
        }
    }

    companion object {
        private val logger = Logger.getInstance(ExceptionAnalyzerResponseReaderV4::class.java)
    }
}
