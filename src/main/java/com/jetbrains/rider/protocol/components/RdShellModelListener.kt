/*
 * Connects the shell protocol model to IDE services when its extension is created, wiring each
 * model signal and call to a handler for the lifetime of the model. Internal processes reported by
 * the model are registered with the process environment, and .NET ones are also registered for
 * self-profiling. When the model reports it is initialized, the startup duration is stored in
 * ShellHost, which turns its isReady true. Cache-corruption signals raise an error notification
 * unless ShellHost marks the invalidation as manual. Remote calls are answered with the statistics
 * upload setting, credential reads and writes through PasswordSafe, and thread dumps of backend
 * processes.
 */
package com.jetbrains.rider.protocol.components

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.diagnostic.StartUpMeasurer
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.internal.statistic.utils.StatisticsUploadAssistant
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.TimeoutUtil
import com.jetbrains.rd.framework.impl.RdSecureString
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.framework.util.setSuspend
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rider.RiderEnvironment
import com.jetbrains.rider.clrmd.CollectThreadDumpRequest
import com.jetbrains.rider.clrmd.requestThreadDumpForClrProcesses
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfilingProcesses
import com.jetbrains.rider.model.CredentialsKey
import com.jetbrains.rider.model.CredentialsValue
import com.jetbrains.rider.model.RdCredentials
import com.jetbrains.rider.model.RdShellModel
import com.jetbrains.rider.model.RiderInternalProcessesInfo
import com.jetbrains.rider.protocol.ReSharperBackendPresenter
import com.jetbrains.rider.protocol.projectSessionOrNull
import com.jetbrains.rider.settings.RdClientDotnetBundle
import kotlinx.coroutines.Dispatchers

class RdShellModelListener : RootExtListener<RdShellModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: RdShellModel) {
        // view runs the handler for each entry added to the collection and gives it a lifetime
        // that ends when that entry is removed or the outer lifetime ends.
        model.riderInternalProcesses.view(lifetime) { processLifetime, info ->
            registerRiderProcess(processLifetime, info)
        }
        // Runs each time initialized becomes true, so the stored shell loaded time is overwritten
        // with a fresh duration on each such change.
        model.initialized.whenTrue(lifetime) {
            reportShellLoadedTime(session, it)
        }
        model.cachesCorrupted.advise(lifetime) {
            notifyCachesCorrupted(session, it)
        }
        model.sendUsageStatistic.set { _ -> isUsageSendAllowed(Unit) }

        // Handled on the IO dispatcher because reading PasswordSafe may block; replies with null
        // when nothing is stored under the key.
        model.getCredentials.setSuspend(handlerScheduler = Dispatchers.IO.asRdScheduler) { _, v ->
            val attributes = v.toCredentialAttributes()
            PasswordSafe.instance.getAsync(attributes).unwrap()?.toCredentialsValue()
        }
        model.setCredentials.set { k, v ->
            setStoredCredentials(k, v)
        }

        // Runs on the IO dispatcher; the reply is the canonical path of the dump file, or null
        // when no snapshot or no file was produced.
        model.collectBackendDump.setSuspend(handlerScheduler = Dispatchers.IO.asRdScheduler) { _, v ->
            val request = CollectThreadDumpRequest.automaticDiagnostics(v.requestDescription)
            val snapshot = requestThreadDumpForClrProcesses(request, v.pid)
            snapshot?.file?.canonicalPath
        }
    }

    private fun Credentials.toCredentialsValue(): CredentialsValue {
        // A missing user name or password becomes an empty string, so the reply always carries
        // both fields.
        return CredentialsValue(userName ?: "", RdSecureString(passwordAsString ?: ""))
    }

    private fun CredentialsKey.toCredentialAttributes(): CredentialAttributes {
        // Both the lookup and the store build their attributes here, so a given subsystem and key
        // map to the same service name in both directions.
        val serviceName = generateServiceName(subsystem, key)
        return CredentialAttributes(serviceName)
    }

    companion object {
        private fun registerRiderProcess(processLifetime: Lifetime, info: RiderInternalProcessesInfo) {
            RiderEnvironment.addRiderProcess(info.pid, processLifetime)
            if (info.isDotnetProcess)
                DotnetSelfProfilingProcesses.add(processLifetime, info.userFriendlyName, info.pid.toInt())
        }

        private fun reportShellLoadedTime(session: ClientAppSession, lifetime: Lifetime) {
            // Stores the milliseconds elapsed since the recorded startup start; any non-null value
            // makes ShellHost.isReady true.
            ShellHost.getInstance(session).shellLoadedTimeMsFlow.value = TimeoutUtil.getDurationMillis(StartUpMeasurer.getStartTime())
        }

        private fun notifyCachesCorrupted(session: ClientAppSession, v: Boolean) {
            // ShellHost.invalidateCaches sets this flag around its own set of cachesCorrupted, so
            // a user-requested invalidation shows no error notification.
            if (ShellHost.getInstance(session).manualInvalidateCaches) return
            val content = RdClientDotnetBundle.message(
                "notification.content.resharper.caches.corrupted.template",
                ReSharperBackendPresenter.backendName,
                ApplicationNamesInfo.getInstance().productName
            )
            Notification("InvalidateCaches", content, NotificationType.ERROR)
                .setListener(CachesCorruptedNotificationListener())
                .apply {
                    // Bound to the project when the session has a project session, and shown
                    // without a project otherwise.
                    notify(session.projectSessionOrNull?.project)
                }
        }

        private fun isUsageSendAllowed(v: Unit): Boolean {
            return StatisticsUploadAssistant.isSendAllowed()
        }

        private fun RdShellModelListener.setStoredCredentials(
            k: Lifetime,
            v: RdCredentials
        ): RdTask<Unit> {
            val credentials = Credentials(v.value.username, v.value.password.contents)
            PasswordSafe.instance.set(v.key.toCredentialAttributes(), credentials)
            // The store runs synchronously, so the task is returned already completed.
            return RdTask.fromResult(Unit)
        }
    }
}
