/*
 * Picks the Xcode installation to use and collects the messages that explain that choice, then
 * builds one notification from those messages. chooseInstallation keeps the current installation
 * if it is installed and otherwise falls back to a default; it then checks the pick and lists the
 * alternatives. The shared messages list and the shouldOfferAllInstallations flag are filled
 * during that step, so the notification can only be built after the choice is made. If no message
 * was added, no notification is created.
 */
package com.jetbrains.cidr.xcode

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType.ERROR
import com.intellij.notification.NotificationType.INFORMATION
import com.intellij.notification.NotificationType.WARNING
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.SmartList
import com.intellij.util.containers.CollectionFactory
import com.jetbrains.cidr.CocoaCommonBundle

/**
 * installations must not be empty, because the fallback reads installations[0].
 * currentlyKnownXcodePaths lists paths that are not offered again as alternatives unless the
 * selection has a problem.
 */
internal class InstallationSelector(
  private val installations: List<XcodeInstallation>,
  private val currentInstallation: XcodeInstallation?,
  private val currentlyKnownXcodePaths: List<String>,
) {
  /**
   * Ordered lines of the notification. The same list goes into Result and into the link listener.
   */
  private val messages: MutableList<Message> = SmartList()
  /**
   * Set when the selection fell back to a default or has a problem. It then makes every valid
   * installation an alternative and adds the manual-selection link.
   */
  private var shouldOfferAllInstallations = false

  init {
    XCLog.LOG.assertTrue(installations.isNotEmpty())
  }

  /**
   * Arguments are evaluated left to right, so chooseInstallation fills messages before
   * createNotification2 reads them.
   */
  fun selectInstallationAndShowCorrespondingNotification(): Result = Result(chooseInstallation(), createNotification2(), messages)

  private fun chooseInstallation(): XcodeInstallation {
    val selectedInstallation = currentInstallation
                                 ?.takeIf { it.isInstalled() }
                               ?: pickDefaultInstallation()
    checkInstallation(selectedInstallation)
    buildSelectionMessages(selectedInstallation)
    return selectedInstallation
  }

  /**
   * An installation that is not installed adds an error. When isSupportedVersion returns a
   * non-null value, its text becomes a warning. Both cases widen the offer to all installations.
   */
  private fun checkInstallation(currentInstallation: XcodeInstallation) {
    when {
      !currentInstallation.isInstalled() -> {
        messages += Message.newBundleMessage(ERROR, "settings.xcode.notFound", currentInstallation.basePath)
        shouldOfferAllInstallations = true
      }
      else -> currentInstallation.isSupportedVersion()?.let { supportedVersion ->
        messages += Message.newMessage(WARNING, supportedVersion.toString())
        shouldOfferAllInstallations = true
      }
    }
  }

  /**
   * Alternatives are the valid installations other than the selected one. With no problem, paths
   * the caller already knows are dropped. If nothing is left and there was no problem, the method
   * returns and messages may stay empty, so no notification is shown.
   */
  private fun buildSelectionMessages(selectedInstallation: XcodeInstallation) {
    var otherInstallations = installations
      .asSequence()
      .filterNot { it == selectedInstallation }
      .filter { it.isValid }

    if (!shouldOfferAllInstallations) {
      otherInstallations = otherInstallations.excludeKnownPaths()
    }

    val otherInstallationsList = otherInstallations.toList()

    if (otherInstallationsList.isEmpty() && !shouldOfferAllInstallations) return

    // The "using version at path" header is added only when no error, warning or switch message
    // came first.
    if (messages.isEmpty()) {
      val versionString = selectedInstallation.displayVersion
      val basePath = selectedInstallation.basePath
      messages += Message.newBundleMessage(
        INFORMATION, "settings.xcode.using.version.at.path", versionString, basePath)
    }

    if (otherInstallationsList.isNotEmpty()) {
      messages += Message.newSeparator()
      messages += Message.newBundleMessage(
        INFORMATION, "settings.xcode.alternative.version.available",
        StringUtil.pluralize("version", otherInstallationsList.size))

      messages += otherInstallationsList.asSequence().map {
        Message.newSwitchMessage(CocoaCommonBundle.message("settings.xcode.switch.to.version", it.displayVersion), it.baseFile)
      }
    }

    if (shouldOfferAllInstallations) {
      // The alternatives block already added a separator, so a separator is added here only when
      // that block was skipped.
      if (otherInstallationsList.isEmpty()) {
        messages += Message.newSeparator()
      }
      messages += Message.newSelectXcodeManuallyMessage(CocoaCommonBundle.message("settings.xcode.select.xcode.manually"))
    }

    messages += Message.newSeparator()
    messages += Message.newBundleMessage(INFORMATION, "settings.xcode.restart.required")
  }

  private fun Sequence<XcodeInstallation>.excludeKnownPaths(): Sequence<XcodeInstallation> {
    // Paths are compared as file paths through CollectionFactory's file path set, not as plain
    // strings.
    val knownPathsSet: Set<String> = CollectionFactory.createFilePathSet(currentlyKnownXcodePaths)
    return filterNot { knownPathsSet.contains(it.basePath) }
  }

  /**
   * Falls back to the first valid installation, or installations[0] if none is valid. With no
   * current installation, the default is used without a message. If the default is valid, a
   * switching message is added. Otherwise the uninstalled current installation is kept, and
   * checkInstallation then reports it as not found.
   */
  private fun pickDefaultInstallation(): XcodeInstallation {
    shouldOfferAllInstallations = true
    val betterDefaultInstallation = installations.find { it.isValid } ?: installations[0]

    return if (currentInstallation == null) {
      betterDefaultInstallation
    }
    else if (betterDefaultInstallation.isValid) {
      messages += Message.newBundleMessage(
        INFORMATION, "settings.xcode.switching.to.version.at.path",
        betterDefaultInstallation.displayVersion,
        betterDefaultInstallation.basePath)
      betterDefaultInstallation
    }
    else {
      currentInstallation
    }
  }

  /**
   * Messages are separated by line breaks. A message with an action becomes a link whose target is
   * its index in messages, which lets LinkClicker map a click back to the entry. The notification
   * type is the highest type by NotificationType declaration order.
   */
  private fun createNotification2(): Notification? {
    if (messages.isEmpty()) return null

    val s = HtmlBuilder().apply {
      messages.forEachIndexed { idx, message ->
        if (idx > 0) {
          br()
        }
        if (message.action != null) {
          appendLink(idx.toString(), message.message)
        }
        else {
          appendRaw(message.message)
        }
      }
    }.toString()
    val maxMessageType = messages.maxOf { it.type }
    return XcodeSettings.getNotificationGroup()
      .createNotification("", s, maxMessageType)
      .setListener(LinkClicker(messages))
  }
}
