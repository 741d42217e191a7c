package com.jetbrains.rider.ea.authorization.token

import com.jetbrains.rider.ea.DotNetReporterEndpoints
import com.jetbrains.rider.ea.authorization.CredentialsState
import com.jetbrains.rider.ea.authorization.ICredentialsProvider

/** Signs in through the browser: the refresh token it gives is kept, the user's name is asked for with its access token. */
class RefreshTokenCredentialsProvider : ICredentialsProvider<String> {
  override suspend fun requestCredentials(): CredentialsState {
    val host = RiderAuthorizationHost.getInstance()
    val endpoint = DotNetReporterEndpoints.getLastKnownEndpointUrl()
    val refreshToken = host.authorizeViaBrowser(endpoint)
    val accessToken = host.getAccessToken(refreshToken, endpoint)
    return CredentialsState(host.getName(accessToken.accessToken), accessToken.refreshToken ?: refreshToken)
  }
}
