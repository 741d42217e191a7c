/*
 * Finds the URL of the Exception Analyzer reporting service and caches it for ten minutes. Both
 * public getters read the same cached status and check time, guarded by one lock. When the cache
 * is stale or not Ready, getEndpoint either takes the URL from an environment variable or
 * downloads an XML configuration and parses it into Ready or MaintenanceOrError.
 */
package com.jetbrains.rider.ea

import com.intellij.openapi.rd.util.withBackgroundContext
import com.intellij.util.io.HttpRequests
import com.jetbrains.rd.util.string.printToString
import java.net.URL
import java.time.LocalDateTime
import javax.xml.parsers.DocumentBuilderFactory

object DotNetReporterEndpoints {
  private const val RIDER_REPORTER_ENDPOINT_KEY = "RIDER_REPORTER_ENDPOINT"
  private const val RIDER_HUB_URL_KEY = "RIDER_HUB_URL"
  private const val CONFIG_URL = "https://www.jetbrains.com/config/dotnet-ea-service.xml"

  /**
   * Read once when the object is initialized, so changing the variable later has no effect.
   */
  val hubUrl: String = System.getenv(RIDER_HUB_URL_KEY) ?: "https://hub.jetbrains.com"

  /**
   * Only a Ready status is served from the cache, so a MaintenanceOrError result triggers a fresh
   * fetch on every call.
   */
  private var lastKnownEndpointStatus: EndpointStatus? = null
  private var endpointCheckTime: LocalDateTime? = null
  private val endpointLock = Object()

  suspend fun getLastKnownEndpointUrlSafe(): String? {
    // Maps every MaintenanceOrError to null, while getLastKnownEndpointUrl throws its stored
    // exception.
    return (getLastKnownEndpoint() as? EndpointStatus.Ready)?.url
  }

  suspend fun getLastKnownEndpointUrl(): String {
    return when (val endpoint = getLastKnownEndpoint()) {
      is EndpointStatus.Ready -> endpoint.url
      is EndpointStatus.MaintenanceOrError -> throw endpoint.exception
    }
  }

  private suspend fun getLastKnownEndpoint(): EndpointStatus {
    // Read the cached endpoint under the lock
    synchronized(endpointLock) {
      val e = lastKnownEndpointStatus
      if (e != null && e is EndpointStatus.Ready) {
        val c = endpointCheckTime
        // Example: a check at 12:00 is reused until just before 12:10, because at exactly 12:10
        // the cutoff equals 12:00 and isAfter is false.
        if (c != null && c.isAfter(LocalDateTime.now().minusMinutes(10))) {
          // Return last known endpoint, if it was tested less than 10 minutes ago
          return e
        }
      }
    }

    // Get endpoint without holding the lock
    val newEndpoint = getEndpoint()

    // Concurrent callers can each fetch, and the last one to reach this block wins.
    synchronized(endpointLock) {
      // Cache endpoint and check time
      lastKnownEndpointStatus = newEndpoint
      endpointCheckTime = LocalDateTime.now()
    }
    return newEndpoint
  }

  private suspend fun getEndpoint(): EndpointStatus = withBackgroundContext {
    val url = URL(CONFIG_URL)
    return@withBackgroundContext try {
      // When set, no download happens, but the value is still cached for ten minutes like a
      // fetched one.
      val endpointFromEnvVar = System.getenv(RIDER_REPORTER_ENDPOINT_KEY)
      if (endpointFromEnvVar != null) return@withBackgroundContext EndpointStatus.Ready(endpointFromEnvVar)
      HttpRequests.request(CONFIG_URL).connect { parseEndpointStatus(it) }
    }
    catch (e: Throwable) {
      // Any failure, including an exception from parseEndpointStatus, becomes MaintenanceOrError
      // with the original as cause.
      logger.warn("Error fetching EA service configuration file $url", e)
      return@withBackgroundContext EndpointStatus.MaintenanceOrError(
        RuntimeException("Error fetching Exception Analyzer service configuration file $url: ${e.message}", e))
    }
  }

  private fun parseEndpointStatus(request: HttpRequests.Request): EndpointStatus {
    val docBuilderFactory = DocumentBuilderFactory.newInstance()
    // Do not resolve external entities of the downloaded document
    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    docBuilderFactory.isXIncludeAware = false
    docBuilderFactory.isExpandEntityReferences = false
    val docBuilder = docBuilderFactory.newDocumentBuilder()
    val doc = docBuilder.parse(request.connection.getInputStream())

    val status = doc.getElementsByTagName("status")
    // Zero or several status elements throw, and getEndpoint turns that into MaintenanceOrError.
    if (status.length != 1) {
      throw Exception("status node is not found: ${doc.printToString()}")
    }
    val statusValue = status.item(0).textContent.trim()
    if (statusValue != "ok") {
      logger.info("EA server is unavailable: $statusValue")
      return EndpointStatus.MaintenanceOrError(RuntimeException(statusValue))
    }

    val urls = doc.getElementsByTagName("url")
    if (urls.length != 1) {
      return EndpointStatus.MaintenanceOrError(RuntimeException("url node is not found: ${doc.printToString()}"))
    }

    // Like the status value, the URL text is trimmed, so surrounding whitespace in the
    // document is not kept in the returned endpoint.
    val url = urls.item(0).textContent.trim()
    return EndpointStatus.Ready(url)
  }

}
