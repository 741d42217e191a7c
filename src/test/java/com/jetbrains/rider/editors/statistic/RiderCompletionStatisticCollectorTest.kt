/*
 * Two tests on a headless host. The first checks that the rider.completion counter group is
 * registered once and that its custom validation rule accepts C# but rejects Kotlin for
 * autopopup.show. The second opens Shop.cs inside Run on a one-project solution, types "this",
 * waits for that completion session to finish and types a dot. It then waits until the log gains
 * an autopopup.show line for C#.
 */
package com.jetbrains.rider.editors.statistic

import com.intellij.idea.HostLauncher
import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.ide.completion.isCompletionSessionExecuting
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

class RiderCompletionStatisticCollectorTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the completion group is registered and its language field lets through only the languages it reports on`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    val collectors = ExtensionPointName<CounterUsagesCollector>("com.intellij.statistics.counterUsagesCollector").extensionList
    // Filtering to rider.completion keeps a duplicate, so the one-element list proves the group is
    // registered exactly once.
    assertEquals(listOf("rider.completion"), collectors.map { it.getGroup().id }.filter { it == "rider.completion" })

    val rule = ExtensionPointName<CustomValidationRule>("com.intellij.statistics.validation.customValidationRule").extensionList
      .single { it is ValidationRule }
    val context = EventContext("autopopup.show", emptyMap())
    // The results follow the order of the input list, so C# must be ACCEPTED and Kotlin REJECTED.
    assertEquals(listOf(ValidationResultType.ACCEPTED, ValidationResultType.REJECTED),
                 listOf("C#", "Kotlin").map { rule.validate(it, context) })
    launcher.quit()
  }

  @Test
  @Timeout(90)
  fun `a dot typed after a name in a C# file opens the backend's auto-popup, logged with the file's language and the time since the key`() {
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Shop.cs" to "class Shop {\n  int Count;\n  void Run() {\n    \n  }\n}\n"))
    try {
      launcher.runCommand("open App/Shop.cs:4:5")
      // the log the statistics go to (the first start's in a run of several tests), counted before the key
      fun shown() = com.intellij.openapi.diagnostic.Logger.getLogFile().readLines().count { "rider.completion.autopopup.show {extensionsWithErrors=C#, autoPopupTimeMs=" in it }
      // Only lines added after this count are taken as the auto-popup for the dot.
      val before = shown()
      launcher.runCommand("type this")
      // the dot once the word's session has its items, as a user pausing would
      val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      // Waiting lets the dot arrive only after the session for "this" has finished.
      awaitTrue("the word's session answered") { !editor.isCompletionSessionExecuting() }
      launcher.runCommand("type .")
      awaitTrue("the auto-popup logged") { shown() > before }
    }
    finally {
      // The host quits even when a step above fails, so the next test can start its own.
      launcher.quit()
    }
  }
}
