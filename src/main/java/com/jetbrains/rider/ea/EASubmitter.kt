/*
 * Sends exception reports, file uploads, token logins and version lookups to a report server over
 * HTTP, and returns each response body as a string. Each public call builds an API path with
 * URL-encoded query values and passes it to postRequest or getRequest. Both of those feed
 * sendRequest, which uses one shared client, so every call follows the same status check and error
 * path. The file upload calls carry the same reportId and fileName and are meant to run in order:
 * begin, then parts, then end.
 */
package com.jetbrains.rider.ea

import com.jetbrains.rd.platform.util.NetworkUtils
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rider.ea.util.encode
import kotlinx.coroutines.future.await
import org.jsoup.Jsoup
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class EASubmitter : LifetimedService(), IExceptionSubmitter {

    companion object {

        /**
         * Always throws, through error(), an IllegalStateException whose message holds the status
         * code plus the page title or raw body, so callers never receive a failed response as a
         * normal return value.
         */
        fun processError(statusCode: Int, responseText: String): Nothing {
            val titleCandidate = extractTitle(responseText)
            error("Status code $statusCode received. $titleCandidate")
        }

        /**
         * Returns the HTML title when parsing succeeds and the title is not blank. Otherwise it
         * falls back to the whole response text, so a plain-text error body still ends up in the
         * exception message.
         */
        private fun extractTitle(responseText: String): String = runCatching {
            Jsoup.parse(responseText).title().takeIf { it.isNotBlank() } ?: responseText
        }.getOrDefault(responseText)
    }

    /**
     * One client is created per service instance and reused for every request.
     */
    private val client = NetworkUtils.createHttpClientWithGoodDefaults()

    override suspend fun submit(input: String, endpoint: String): String {
        return postRequest(
            endpoint,
            "api/handle_exception",
            HttpRequest.BodyPublishers.ofString(input, Charsets.UTF_8)
        )
    }

    override suspend fun beginFileUpload(reportId: String, fileName: String, endpoint: String): String {
        return postRequest(
            endpoint,
            "api/begin_file_upload?reportId=${encode(reportId)}&fileName=${encode(fileName)}"
        )
    }

    override suspend fun uploadFilePart(reportId: String, fileName: String, endpoint: String, data: ByteArray): String {
        return postRequest(
            endpoint,
            "api/upload_file_part?reportId=${encode(reportId)}&fileName=${encode(fileName)}",
            HttpRequest.BodyPublishers.ofByteArray(data)
        )
    }

    /**
     * bytesTransferred is sent as a plain integer in the query string, so the server can compare
     * it with the total of the parts it received.
     */
    override suspend fun endFileUpload(
        reportId: String,
        fileName: String,
        endpoint: String,
        bytesTransferred: Int
    ): String {
        return postRequest(
            endpoint,
            "api/end_file_upload?reportId=${encode(reportId)}&fileName=${encode(fileName)}&bytesTransferred=${bytesTransferred}"
        )
    }

    override suspend fun loginWithToken(refreshToken: String, endpoint: String): String {
        return postRequest(endpoint, "api/login_with_token?refreshToken=${encode(refreshToken)}")
    }

    /**
     * Both encrypt and decrypt return their input unchanged in this submitter.
     */
    override fun encrypt(data: String) = data

    override fun decrypt(data: String) = data

    override suspend fun getVersionsListForProject(project: String, endpoint: String): String {
        return getRequest(endpoint, "api/get_versions_list_for_project?project=${encode(project)}")
    }

    private suspend fun postRequest(
        endpoint: String,
        path: String,
        bodyPublisher: HttpRequest.BodyPublisher = HttpRequest.BodyPublishers.noBody()
    ): String {
        // An endpoint ending in "/xmlrpc" loses that suffix before "/" and the API path are
        // appended, so the same configured endpoint can serve these REST-style calls.
        val request = HttpRequest.newBuilder(URI(endpoint.stripXmlRpcSuffix() + "/" + path))
            .POST(bodyPublisher)
            .version(HttpClient.Version.HTTP_1_1)
            .build()
        
        return sendRequest(request)
    }

    private suspend fun getRequest(endpoint: String, path: String): String {
        val request = HttpRequest.newBuilder(URI(endpoint.stripXmlRpcSuffix() + "/" + path))
            .GET()
            .version(HttpClient.Version.HTTP_1_1)
            .build()
        
        return sendRequest(request)
    }

    private suspend fun sendRequest(request: HttpRequest): String {
        // The await suspends the coroutine until the async send completes, instead of blocking a
        // thread. The whole body is read as a string whatever the status.
        val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        val statusCode = response.statusCode()
        // Any status outside 200..299 throws through processError, including 1xx and 3xx codes.
        if (statusCode !in 200..299)
            processError(statusCode, response.body())
        return response.body()
    }

    private fun String.stripXmlRpcSuffix(): String {
        return removeSuffix("/xmlrpc")
    }
}
