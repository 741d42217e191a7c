/*
 * Builds the "Web Browsers" section of the IDE troubleshooting report. collectInfo reads the set
 * of active browsers once. It then lists every configured browser with its family, active flag and
 * path, adds extra lines for Chrome settings, and ends with the default-browser policy. That one
 * active set is passed to every helper, so the list and the default-browser line report IsActive
 * from the same reading. The browser manager is looked up lazily on first use rather than when the
 * collector is constructed.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.ide.GeneralLocalSettings
import com.intellij.ide.browsers.BrowserSpecificSettings
import com.intellij.ide.browsers.DefaultBrowserPolicy
import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.ide.browsers.chrome.ChromeSettings
import com.intellij.openapi.project.Project
import com.intellij.troubleshooting.GeneralTroubleInfoCollector

class RiderBrowserTroubleInfoCollector : GeneralTroubleInfoCollector {

    companion object {
        private fun getBrowserManagerInstance() = WebBrowserManager.getInstance()
    }

    /**
     * WebBrowserManager.getInstance() runs only when collectInfo first reads browserManager; later
     * reads reuse the same instance.
     */
    private val browserManagerLazy: Lazy<WebBrowserManager> = lazy { getBrowserManagerInstance() }
    private val browserManager: WebBrowserManager
        get() = browserManagerLazy.value

    override fun getTitle(): String = "Web Browsers"

    override fun collectInfo(project: Project): String {
        // Copied into a Set once, so each IsActive check is a set lookup and every entry sees the
        // same snapshot.
        val activeBrowsers: Set<WebBrowser> = browserManager.activeBrowsers.toSet()
        return buildString {
            // The report starts with a newline, and appendSection adds another before its header,
            // which leaves a blank line above the first section.
            append('\n')
            appendSection("Configured browsers")
            for (browser in browserManager.browsers) {
                appendBrowserEntry(browser, activeBrowsers)
            }
            appendDefaultBrowserPolicy(activeBrowsers)
        }
    }

    private fun StringBuilder.appendSection(title: String) {
        append('\n')
        append("==== $title ====").append('\n')
    }

    private fun StringBuilder.appendBrowserEntry(
        browser: WebBrowser,
        activeBrowsers: Set<WebBrowser>
    ) {
        append("- ")
        appendBrowserDetails(browser, activeBrowsers)
        appendSpecificSettings(browser.specificSettings)
    }

    private fun StringBuilder.appendBrowserDetails(
        browser: WebBrowser,
        activeBrowsers: Set<WebBrowser>
    ) {
        append(browser.name)
        append(" (")
        append("Family: ${browser.family}")
        append(", IsActive: ${activeBrowsers.contains(browser)}")
        // The path is added only when it is neither null nor empty; a browser with no path prints
        // just its family and IsActive inside the parentheses.
        if (!browser.path.isNullOrEmpty()) {
            append(", Path: ${browser.path}")
        }
        append(")")
        append('\n')
    }

    private fun StringBuilder.appendSpecificSettings(
        settings: BrowserSpecificSettings?
    ) {
        // Only ChromeSettings produce detail lines; null or any other settings type adds nothing,
        // so the entry stays the single line from appendBrowserDetails.
        if (settings is ChromeSettings) {
            append("    Use custom profile folder: ${settings.isUseCustomProfile}").append('\n')
            if (settings.isUseCustomProfile) {
                append("    Custom profile folder: ${settings.userDataDirectoryPath}").append('\n')
            }
            if (!settings.commandLineOptions.isNullOrEmpty()) {
                append("    Custom CLI options: ${settings.commandLineOptions}").append('\n')
            }
        }
    }

    private fun StringBuilder.appendDefaultBrowserPolicy(
        activeBrowsers: Set<WebBrowser>
    ) {
        val policy = browserManager.defaultBrowserPolicy
        val firstActiveBrowser = browserManager.firstActiveBrowser
        appendSection("Default browser")
        append("Policy: $policy").append('\n')
        // ALTERNATIVE prints the custom browser path from the general local settings. FIRST prints
        // the first active browser's details, or nothing after the Policy line when no browser is
        // active. Any other policy prints only the Policy line.
        when (policy) {
            DefaultBrowserPolicy.ALTERNATIVE -> {
                append("Custom path: ${GeneralLocalSettings.getInstance().browserPath}").append('\n')
            }

            DefaultBrowserPolicy.FIRST -> {
                if (firstActiveBrowser != null) {
                    append("First active: ")
                    appendBrowserDetails(firstActiveBrowser, activeBrowsers)
                }
            }

            else -> {}
        }
    }
}
