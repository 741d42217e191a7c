package com.jetbrains.rider.document

import com.intellij.openapi.client.ClientProjectSession

/**
 * @return true, if provided [ClientProjectSession] is not null.
 */
internal class RiderDocumentHostAddSuppressRulesIsReadyClosure1x1x1 : suspend (ClientProjectSession?) -> Boolean {
    /**
     * Reports readiness as soon as a project session is present.
     */
    override suspend fun invoke(sessionOrNull: ClientProjectSession?): Boolean = sessionOrNull != null
}
