package com.jetbrains.rider.completion.summaryInfo

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase

/** Shows the summary (signature and short documentation) of the selected lookup item (a project service). */
interface RiderLookupSummaryInfos {
  /** Starts showing the summary of [lookupItem] in [lookup]; it goes away when [lifetime] ends. */
  fun beginShowSummaryInfo(lifetime: Lifetime, lookupItem: ProtocolLookupItemBase, lookup: LookupImpl)

  companion object {
    fun getInstance(project: Project): RiderLookupSummaryInfos = project.service()
  }
}
