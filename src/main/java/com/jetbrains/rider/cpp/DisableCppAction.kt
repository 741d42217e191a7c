/*
 * Lets the user on non-Windows systems switch backend shader support, kept as the
 * rider.backend.shaders JVM property, and restarts the IDE to apply it. The companion reads the
 * property once into enabledCpp, which selects both the action text and the dialog actionPerformed
 * shows. On confirmation setShaderSupport writes the opposite value to the user VM options and the
 * application restarts, so the new value only takes effect in the next session.
 */
package com.jetbrains.rider.cpp

import com.intellij.diagnostic.VMOptions
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.rider.settings.RdClientDotnetBundle

class DisableCppAction : AnAction(tooltip), DumbAware {
    // The setting can only be changed when a user VM options file exists
    private val enabled = lazy { VMOptions.getUserOptionsFile() != null }

    override fun actionPerformed(e: AnActionEvent) {
        if (enabledCpp) {
            val title = RdClientDotnetBundle.message("dialog.title.disable.shader.support")
            if (Messages.showYesNoDialog(
                    RdClientDotnetBundle.message("dialog.message.disable.shader.support.to.avoid.possible.crashes"),
                    title,
                    RdClientDotnetBundle.message("button.disable.restart"),
                    RdClientDotnetBundle.message("button.cancel"),
                    Messages.getQuestionIcon()
                ) == Messages.YES
            ) {
                // The value must be written before the restart, since the new process reads the
                // property from the VM options at startup.
                setShaderSupport(false)
                (ApplicationManager.getApplication() as ApplicationEx).restart(true)
            }
        } else {
            val title = RdClientDotnetBundle.message("dialog.title.enable.shader.support")
            if (Messages.showYesNoDialog(
                    RdClientDotnetBundle.message("dialog.message.enable.shader.support"),
                    title,
                    RdClientDotnetBundle.message("button.enable.restart"),
                    RdClientDotnetBundle.message("button.cancel"),
                    Messages.getQuestionIcon()
                ) == Messages.YES
            ) {
                setShaderSupport(true)
                (ApplicationManager.getApplication() as ApplicationEx).restart(true)
            }
        }
    }

    /**
     * update only reads the OS flag and cached values, so it can run on a background thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.setEnabledAndVisible(!SystemInfo.isWindows && enabled.value)
    }

    companion object {
        /**
         * Fixed for the whole process: a missing property means enabled, and "true" in any case or
         * "1" also mean enabled, so "0", "false" or "yes" disable it.
         */
        val enabledCpp = System.getProperty(PROPERTY_NAME)?.let {
            it.toBoolean() || it == "1"
        } ?: true

        private const val PROPERTY_NAME = "rider.backend.shaders"
        /**
         * Depends only on enabledCpp, so the action text never changes within a session.
         */
        private val tooltip: String by lazy {
            if (enabledCpp) {
                RdClientDotnetBundle.message("action.disable.shader.support.text")
            } else {
                RdClientDotnetBundle.message("action.enable.shader.support.text")
            }
        }
    }

    private fun setShaderSupport(shaderSupport: Boolean) {
        VMOptions.setProperty(PROPERTY_NAME, shaderSupport.toString())
    }
}
