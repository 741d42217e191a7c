/*
 * Gets user authorization for exception reporting. authorizeViaBrowser opens an authorization URL
 * that carries the built-in server port and a random state, then suspends until the promise stored
 * under that state in requests is completed. getAccessToken exchanges a refresh token through
 * IExceptionSubmitter and decrypts the returned tokens into an AccessTokenHolder with an absolute
 * expiry. getName sends a bearer-token GET to the hub's users/me endpoint. The requests map is the
 * state shared between the browser flow and whoever resolves its promises.
 */
package com.jetbrains.rider.ea.authorization.token

import com.google.gson.JsonParser
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.rd.util.withUiAnyModalityContext
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rider.ea.DotNetReporterEndpoints
import com.jetbrains.rider.ea.IExceptionSubmitter
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.ProtocolManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.net.URLConnection
import java.security.SecureRandom
import java.util.Base64
import kotlin.Pair
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.await
import org.jetbrains.concurrency.createError
import org.jetbrains.ide.BuiltInServerManager

@Service
class RiderAuthorizationHost : LifetimedService() {

    companion object {
        private const val authorizationEndpoint = "/authorize"
        /**
         * Connect and read timeouts are applied separately, so one request can take up to about 20
         * seconds before failing.
         */
        const val connectionTimeoutMillis = 10 * 1000
        const val readTimeoutMillis = 10 * 1000
        private val stateRandom = SecureRandom()

        fun getInstance(): RiderAuthorizationHost = service()
    }

    data class AccessTokenHolder(
        val accessToken: String,
        @Transient val refreshToken: String?,
        val validUntilMillis: Long
    )

    /**
     * Keys are the state strings sent in authorization URLs. Each promise resolves to the string
     * that authorizeViaBrowser returns.
     */
    val requests = mutableMapOf<String, AsyncPromise<String>>()

    suspend fun authorizeViaBrowser(endpointBaseAddress: String): String {
        val httpServer = BuiltInServerManager.getInstance()
        val requestData = AsyncPromise<String>()

        // The state is used to match the browser callback to this pending request
        val state = "${getWaveMarketingName2()}.${System.currentTimeMillis()}.${generateStateNonce()}"
        /**
         * The promise is registered before the browser is opened, so a fast callback can already
         * find it by its state.
         */
        requests[state] = requestData

        val endpointUrlWithStateParam =
            URL("$endpointBaseAddress$authorizationEndpoint?responsePort=${httpServer.port}&state=$state")

        /**
         * Any-modality UI context lets this step run even while a modal dialog is showing.
         */
        withUiAnyModalityContext(block = RiderAuthorizationHostAuthorizeViaBrowserClosure2(endpointUrlWithStateParam))


        return requestData.await()
    }

    suspend fun getAccessToken(
        refreshToken: String,
        endpoint: String
    ): AccessTokenHolder {
        val manager = IExceptionSubmitter.getInstance()

        val accessTokenResponse = manager.loginWithToken(refreshToken, endpoint)
        val jsonObject = JsonParser.parseString(accessTokenResponse).asJsonObject

        val error = jsonObject["error"]?.asString
        // A server-reported error takes precedence and is thrown before any token field is read.
        if (error != null) throw createError(error)

        val accessToken = jsonObject["access_token"]?.asString
        val accessRefreshToken = jsonObject["refresh_token"]?.asString
        // If expires_in is missing, the token is treated as valid for 60 seconds. For example,
        // expires_in 3600 gives validUntilMillis equal to now plus 3,600,000.
        val expiresInSeconds: Long = jsonObject["expires_in"]?.asLong ?: 60L

        if (accessToken == null) throw createError("Authorization response doesn't contain access token")
        return AccessTokenHolder(
            accessToken = manager.decrypt(accessToken),
            refreshToken = accessRefreshToken?.let { manager.decrypt(it) },
            validUntilMillis = System.currentTimeMillis() + expiresInSeconds * 1000
        )
    }

    fun getName(accessToken: String): String {
        val response = sendGetRequest(URL("${DotNetReporterEndpoints.hubUrl}/api/rest/users/me"), accessToken)
        val data = JsonParser.parseString(response.first)
            .asJsonObject ?: throw IllegalStateException("Unrecognized response")

        val error = data["error"]?.asString
        if (error != null) throw IllegalStateException(error)

        // The display name is preferred, with the login as the fallback. If neither is present, an
        // exception is thrown.
        val name = data["name"]?.asString ?: data["login"]?.asString
        ?: throw IllegalStateException("Can't parse response name")
        return name
    }

    private fun sendGetRequest(
        url: URL,
        authenticationToken: String,
        authenticationType: String = "Bearer"
    ): Pair<String, List<String>> {
        val con: URLConnection = url.openConnection()
        con.doOutput = true
        con.connectTimeout = connectionTimeoutMillis
        con.readTimeout = readTimeoutMillis
        con.setRequestProperty("Authorization", "$authenticationType $authenticationToken")

        val inputReader = BufferedReader(InputStreamReader(con.getInputStream()))
        var str = ""
        var inputLine: String?
        try {
            // Lines are concatenated without their terminators, which is harmless for
            // single-document JSON bodies.
            while (inputReader.readLine().also { inputLine = it } != null) {
                str += inputLine
            }
        } finally {
            inputReader.close()
        }

        // The second element holds the Set-Cookie header values, or an empty list if there are
        // none.
        return Pair(str, con.headerFields["Set-Cookie"] ?: listOf())
    }

    private fun generateStateNonce(): String {
        val bytes = ByteArray(32)
        stateRandom.nextBytes(bytes)
        // 32 random bytes encode to 43 URL-safe characters, with no padding to escape in the query
        // string.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private fun getWaveMarketingName2(): String {
        val applicationModel =
            ProtocolManager.getInstance().protocolHostsFlow.first().protocol.rdShellModel

        // The result is empty while the shell model has no wave name yet, which leaves the state's
        // first segment blank.
        return applicationModel.waveMarketingName.valueOrNull ?: ""
    }
}
