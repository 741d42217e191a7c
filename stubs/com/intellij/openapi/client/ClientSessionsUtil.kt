// Stand-in for the host platform's ClientSessionsUtil: the application session of the client the code runs for.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application

object ClientSessionsUtil {
  @JvmStatic
  fun getCurrentSession(application: Application): ClientAppSession = application.session(ClientId.current)
}
