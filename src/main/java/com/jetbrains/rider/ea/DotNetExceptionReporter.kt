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

class DotNetExceptionReporter: ITNReporter() {

    object Util {
        internal val REPORTS_URL_OPENING_LISTENER = NotificationListener.UrlOpeningListener(false)
    }

    override fun getReportActionText(): String = DiagnosticBundle.message("error.report.to.jetbrains.action")

    override fun getReporterAccount(): String? {
        return RiderCredentialsProvider.getInstance().getSubmitCredentials()?.login
    }

    override fun changeReporterAccount(parentComponent: Component) {
        RiderCredentialsProvider.getInstance().showAndGetCredentials(parentComponent, null)
    }

    override fun submit(
        events: Array<out IdeaLoggingEvent>,
        additionalInfo: String?,
        parentComponent: Component,
        consumer: Consumer<in SubmittedReportInfo>): Boolean {

        val dataContext = DataManager.getInstance().getDataContext(parentComponent)
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: ProjectManager.getInstance().getDefaultProject()
        project.getLifetime().launchWithBackgroundProgress(project, DotNetReporterBundle.message("rider.ea.submit.progress.message"), true) {
            try {
                val credentials = (RiderCredentialsProvider.getInstance().getSubmitCredentials()
                                   ?: RiderCredentialsProvider.getInstance().getDefaultCredentials());

                val reportResult = submitError(credentials, events, additionalInfo, project)

                val reportInfo = reportResult.entries.firstOrNull()?.let {
                    SubmittedReportInfo(it.url, it.issueId, it.status)
                }?: SubmittedReportInfo(
                    null,
                    DotNetReporterBundle.message("rider.ea.submitted.message"),
                    SubmittedReportInfo.SubmissionStatus.NEW_ISSUE);

                consumer.consume(reportInfo)

                Notification("Rider Error Report", DiagnosticBundle.message("error.report.title"),
                             reportResult.text,
                             NotificationType.INFORMATION).apply {
                    setListener(Util.REPORTS_URL_OPENING_LISTENER)
                    setImportant(false)
                }.notify(project)

            } catch (ce: CancellationException) {
                consumer.consume(SubmittedReportInfo(SubmittedReportInfo.SubmissionStatus.FAILED));
                throw ce
            } catch (th: Throwable) {
                LOG.warn("Submitting feedback error", th)
                consumer.consume(SubmittedReportInfo(SubmittedReportInfo.SubmissionStatus.FAILED));
            }
        }
        return true;
    }

    private suspend fun submitError(credentials: CredentialsState,
              events: Array<out IdeaLoggingEvent>,
              additionalInfo: String?, project: Project): ReportResult {
        val endpointUrl = DotNetReporterEndpoints.getLastKnownEndpointUrl()
        val errorBeans = mutableListOf<ExceptionBean>()

        events.forEach { event ->
            val attachments = event.attachments.map { attach -> ExceptionAttachment(attach) }
            val uploadedItems = DotNetReporterUploads.uploadAttachments(attachments, endpointUrl)
            val errorDescription = buildExceptionDescription(event, project, attachments)

            errorBeans += ExceptionBean(errorDescription.summary, additionalInfo, errorDescription.text, errorDescription.pluginName,
                                        errorDescription.pluginVersion, uploadedItems)
        }

        val reportRequestBean = ExceptionReporterRequestBean(errorBeans, credentials)
        return DotNetReportsService.instance.sendReport(reportRequestBean)
    }
}
