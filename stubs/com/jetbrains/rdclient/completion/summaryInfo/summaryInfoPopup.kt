// Stand-in for the host client's summary-info popup: an item's signatures shown beside the lookup while it lasts.
package com.jetbrains.rdclient.completion.summaryInfo

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.LookupSummaryInfoWithTexts
import com.jetbrains.rd.util.lifetime.Lifetime

/** The summary the lookup shows beside it, while its lifetime lasts. */
val SHOWN_SUMMARY_INFO: Key<LookupSummaryInfoWithTexts> = Key.create("rdclient.shownSummaryInfo")

/** Shows [info] beside [lookup] until [lifetime] ends; this stand-in keeps it on the lookup, where the list is drawn from, and prints it on the console. */
fun showSummaryInfoPopup(lifetime: Lifetime, info: LookupSummaryInfoWithTexts, lookup: LookupImpl) {
  com.intellij.idea.HostConsole.output.println("[summary info] " + info.info.signatures.joinToString(" | "))
  lookup.putUserData(SHOWN_SUMMARY_INFO, info)
  lifetime.onTermination { if (lookup.getUserData(SHOWN_SUMMARY_INFO) === info) lookup.putUserData(SHOWN_SUMMARY_INFO, null) }
}
