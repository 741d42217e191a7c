package com.jetbrains.rider.completion

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rdclient.completion.tryGetProtocolItem
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.io.OutputStreamWriter

/**
 * Action for capturing diagnostic information about current code completion
 */

class RiderDumpLookupAction : DumpAction(RdClientDotnetBundle.message("action.dump.lookup.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    // Only a LookupImpl exposes the relevance data and current item the dump needs; other lookups
    // produce no dump.
    val impl = LookupManager.getActiveLookup(editor) as? LookupImpl ?: return

    dump(project) { writeLookupDump(impl, this, it) }
  }

  private fun collectRelevanceLines(lookup: LookupImpl): List<String> {

    val relevanceObjects = lookup.getRelevanceObjects(lookup.items, false).toMutableMap()
    // When the lookup reports no relevance data, each item still gets an empty list so it appears
    // in the dump.
    if (relevanceObjects.isEmpty() && lookup.items.isNotEmpty()) {
      lookup.items.forEach { relevanceObjects[it] = mutableListOf() }
    }

    return ContainerUtil.map(relevanceObjects.entries) { (item, objects) ->
        val lookupItem = tryGetProtocolItem(item)
        val priority = lookupItem?.completionItem?.priority
        val statsScore = lookupItem?.completionItem?.statsScore

        val displayParts = lookupItem?.displayName?.parts
        // Display name parts are joined with " :: ", e.g. parts "Foo" and "Bar" give "Foo :: Bar".
        val displayName = displayParts?.joinToString(" :: ") { it.text }
        val text = "${item.lookupString} (displayName=$displayName)"
        val relevance = StringUtil.join(objects, { pair -> "${pair.first}=${pair.second}" }, ", ")

        "$text\t$relevance, R#priority=${priority}, R#StatScore=${statsScore}"
      }
  }

  private fun writeLookupDump(impl: LookupImpl, action: RiderDumpLookupAction, writer: OutputStreamWriter) {
    // Asserts a current item exists; a lookup with no selection throws here before anything is
    // written.
    val current = impl.currentItem!!
    writer
      .appendLine("current item: $current")
      .appendLine("prefix: ${impl.itemPattern(current)}")

    for (line in action.collectRelevanceLines(impl)) writer.appendLine(line)
  }

}
