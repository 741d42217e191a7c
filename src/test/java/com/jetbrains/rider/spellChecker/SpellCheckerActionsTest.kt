/*
 * Starts a headless host in unit-test mode with its config, system and log paths set under a temp
 * directory, and stops it after each test. The first test sorts an intention menu for a language
 * with no special handling. Suppress fixes end up last in their original order, even when wrapped
 * in delegates. The one wrapped in a TOP-priority delegate is moved to the front instead. The
 * second test checks that the FixTypoWithRename action yields a timestamp model carrying the typo
 * only when the data context holds it.
 */
package com.jetbrains.rider.spellChecker

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.IntentionsOrderProvider
import com.intellij.codeInspection.SuppressIntentionActionFromFix
import com.intellij.codeInspection.SuppressQuickFix
import com.intellij.idea.HostLauncher
import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rider.model.FixTypoWithRenameData
import com.jetbrains.rider.model.FixTypoWithRenameTimestampModel
import com.jetbrains.rider.spellChecker.rename.RiderGrammarAndSpellingDataKeys
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy
import java.nio.file.Path

class SpellCheckerActionsTest {
  @TempDir
  lateinit var sandbox: Path
  private lateinit var launcher: HostLauncher

  @BeforeEach
  fun start() {
    // These paths are set before the launcher starts, so its config, system and log files go into
    // the per-test temp directory.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // The host's console output goes to a discarded buffer.
    launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
  }

  @AfterEach
  fun quit() = launcher.quit()

  /**
   * Builds an IntentionAction that answers only getText, with the given text. Every other method
   * returns null, so only its text takes part in sorting.
   */
  private fun action(text: String) =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IntentionAction::class.java)) { _, m, _ -> if (m.name == "getText") text else null } as IntentionAction

  @Test
  fun `a backend language's menu keeps the suppress fixes last, in their order, also behind delegates but not behind a priority`() {
    val fix = object : SuppressQuickFix { override fun isAvailable(project: Project, context: PsiElement) = true }
    open class Delegate(private val inner: IntentionAction) : IntentionAction by inner, IntentionActionDelegate {
      override fun getDelegate() = inner
    }
    class TopDelegate(inner: IntentionAction) : Delegate(inner), PriorityAction {
      override fun getPriority() = PriorityAction.Priority.TOP
    }
    // This menu mixes two plain actions and three suppress fixes. "Disable once" sits behind a
    // TOP-priority delegate, and "Suppress for class" sits behind two nested plain delegates.
    val menu = listOf(SuppressIntentionActionFromFix(fix, "Suppress for file"), action("Rename"),
                      TopDelegate(SuppressIntentionActionFromFix(fix, "Disable once")),
                      Delegate(Delegate(SuppressIntentionActionFromFix(fix, "Suppress for class"))), action("Add import"))
      .map(::IntentionActionWithTextCaching)
    val provider = IntentionsOrderProvider.forLanguage(object : Language("BackendLanguage") {})
    val sorted = provider.getSortedIntentions(CachedIntentions(null, null, null), menu)
    // "Disable once" moves to the front, while "Suppress for file" and "Suppress for class" stay
    // last in their original order. The plain actions sit between them, with "Add import" before
    // "Rename".
    assertEquals(listOf("Disable once", "Add import", "Rename", "Suppress for file", "Suppress for class"), sorted.map { it.text })
  }

  @Test
  fun `fixing a typo with rename sends the typo to the backend with the action`() {
    // 6, "Calcualte" and "Calculate" are passed to FixTypoWithRenameData exactly as given. The
    // test only checks that the same object comes back inside the timestamp model.
    val typo = FixTypoWithRenameData(6, "Calcualte", "Calculate")
    val context = SimpleDataContext.builder().add(RiderGrammarAndSpellingDataKeys.FIX_TYPO_WITH_RENAME_DATA, typo).build()
    assertEquals(listOf(FixTypoWithRenameTimestampModel(typo)),
                 ActionTimestampModelProvider.createTimestampModels("FixTypoWithRename", context).filterIsInstance<FixTypoWithRenameTimestampModel>())
    // An empty data context produces no FixTypoWithRename model.
    assertEquals(emptyList<Any>(), ActionTimestampModelProvider.createTimestampModels("FixTypoWithRename", SimpleDataContext.builder().build())
      .filterIsInstance<FixTypoWithRenameTimestampModel>())
  }
}
