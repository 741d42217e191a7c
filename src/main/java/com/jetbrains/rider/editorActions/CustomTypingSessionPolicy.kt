/*
 * Lets plugins registered on the typing policy extension point turn off RPC typing sessions, or
 * only asynchronous typing, for a client session. The companion methods ask every registered
 * policy, and a single true from any of them decides. With no policies, or with the default
 * methods, the result is false.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.client.frontendProjectSession

/** A custom policy to disable typing session over RPC */
@RiderOnly
public interface CustomTypingSessionPolicy {

    public fun forceDisable(session: ClientAppSession): Boolean = false
    public fun forceDisableAsyncTyping(session: ClientAppSession): Boolean = false

    public companion object {
        private val EXTENSION_POINT_NAME: ExtensionPointName<CustomTypingSessionPolicy> =
            ExtensionPointName.create("com.intellij.rdclient.typingPolicy")

        /**
         * This is a getter, so the extension list is read again on each call.
         */
        private val policies get() = EXTENSION_POINT_NAME.extensionList

        /**
         * Resolves the project's frontend session to its app session and defers to the session
         * overload.
         */
        @Deprecated("Use an overload with client app session")
        public fun forceDisable(project: Project): Boolean = forceDisable(project.frontendProjectSession.appSession)

        public fun forceDisable(session: ClientAppSession): Boolean {
            return policies.any { it.forceDisable(session) }
        }

        public fun forceDisableAsyncTyping(session: ClientAppSession): Boolean {
            return policies.any { it.forceDisableAsyncTyping(session) }
        }
    }
}
