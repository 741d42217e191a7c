/*
 * Queues exception reports and submits them one at a time to the exception analyzer endpoint.
 * sendReport checks the service lifetime, puts the bean and a fresh promise on an actor channel,
 * and suspends until that promise completes. The actor runs on the IO dispatcher and takes jobs in
 * arrival order. processNextReport encodes each job, tries submission up to three times with a
 * one-second pause, and settles the promise with the decoded response, an error or cancellation.
 */
package com.jetbrains.rider.ea

import com.intellij.errorreport.error.InternalEAPException
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.RdCoroutineHost
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rider.ea.v4.ExceptionAnalyzerRequestWriterV4
import com.jetbrains.rider.ea.v4.ExceptionAnalyzerResponseReaderV4
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.time.delay
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.await

@Service
class DotNetReportsService : LifetimedService() {
  companion object {
    fun getInstance(): DotNetReportsService {
      val application: ComponentManager = getApplication()
      return application.getService(DotNetReportsService::class.java)
        ?: throw IllegalStateException("Service ${DotNetReportsService::class.java} not found in container $application")
    }

    const val MAX_ATTEMPTS_COUNT = 3
    private val delayBetweenAttempts = Duration.ofSeconds(1)
    private val logger: Logger = logger<DotNetReportsService>()
  }

  private val requestWriter: ExceptionAnalyzerRequestWriter = ExceptionAnalyzerRequestWriterV4()
  private val responseDecoder: ExceptionAnalyzerResponseReader = ExceptionAnalyzerResponseReaderV4()
  /**
   * The loop handles one job before reading the next, so a slow submission holds back every later
   * caller.
   */
  private val reportsChannel: SendChannel<ReportJob> = RdCoroutineHost.instance.actor(
    context = Dispatchers.IO,
  ) {
    for (job in channel) {
      processNextReport(job)
    }
  }

  @NlsSafe
  suspend fun sendReport(requestBean: ExceptionReporterRequestBean): ReportResult {
    if (serviceLifetime.isNotAlive) throw IllegalStateException("Service lifetime is not alive")
    // The promise is the caller's only link to the outcome; processNextReport must settle it on
    // each path, otherwise sendReport stays suspended.
    val promise = AsyncPromise<ReportResult>()
    reportsChannel.send(ReportJob(requestBean, promise))
    return promise.await()
  }

  private suspend fun processNextReport(reportJob: ReportJob) {
    try {
      val id = UUID.randomUUID().toString()
      if (logger.isTraceEnabled)
        logger.trace("Sending exception report ${reportJob.requestBean} with id $id")
      // The request and its id are built once, so every retry resends the same payload.
      val request = requestWriter.makeRequest(
        requestBean = reportJob.requestBean,
        actionId = id,
        addVersionTag = true,
      )
      // The endpoint is read once before the loop, so all attempts go to the same URL.
      val endpointUrl = DotNetReporterEndpoints.getLastKnownEndpointUrl()
      repeat(MAX_ATTEMPTS_COUNT) { currentAttempt ->
        try {
          val response = IExceptionSubmitter.getInstance().submit(request, endpointUrl)
          reportJob.reportPromise.setResult(responseDecoder.decodeResponse(response))
          // This leaves processNextReport entirely, skipping the error set after the loop.
          return
        } catch (cancellationException: CancellationException) {
          // Cancelling the promise ends the caller's await before the exception is rethrown.
          reportJob.reportPromise.cancel()
          throw cancellationException
        } catch (throwable: Throwable) {
          // currentAttempt counts from zero, so the three attempts log as 0, 1 and 2.
          logger.warn("Failed to submit report with id $id (attempt $currentAttempt): ${throwable.message}")
          // The pause also follows the last failure, so three failures take about three seconds
          // before the error is set.
          delay(delayBetweenAttempts)
        }
      }
      reportJob.reportPromise.setError(InternalEAPException("Failed to submit exception report within 3 attempts"))
    } catch (throwable: Throwable) {
      logger.warn("Failed to submit report", throwable)
      reportJob.reportPromise.setError(InternalEAPException("Failed to submit exception report: ${throwable.message}"))
    }
  }
}
