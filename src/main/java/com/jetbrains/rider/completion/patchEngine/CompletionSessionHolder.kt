/*
 * Keeps completion state for one client app session, looked up as a session service through
 * getInstance: a counter for lookup session ids, a chain of completion session lifetimes bounded
 * by the app session's lifetime, the current session kind, and state flows that hold the last
 * context id and the light and full item lists with their focus behaviour.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.rd.util.getLifetime
import com.jetbrains.rd.ide.model.CompletionSessionKind
import com.jetbrains.rd.ide.model.FocusBehaviour
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import kotlinx.coroutines.flow.MutableStateFlow

class CompletionSessionHolder(appSession: ClientAppSession) {
    companion object {
        /**
         * Fails with IllegalStateException instead of returning null when the session has no
         * registered instance.
         */
        fun getInstance(session: ClientAppSession): CompletionSessionHolder =
            session.getService(CompletionSessionHolder::class.java) ?: error("Can't find service for $session")
    }

    internal var nextLookupSessionId = 0

    internal val completionSessionLifetimes = SequentialLifetimes(appSession.getLifetime())

    internal var actualCompletionSessionKind: CompletionSessionKind? = null

    internal var sameContext: MutableStateFlow<Int?> = MutableStateFlow(null)

    internal var lightItems: MutableStateFlow<Pair<List<LookupElement>, FocusBehaviour?>?> = MutableStateFlow(null)
    internal var fullItems: MutableStateFlow<Pair<List<LookupElement>, FocusBehaviour?>?> = MutableStateFlow(null)
}
