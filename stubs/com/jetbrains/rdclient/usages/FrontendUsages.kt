// Stand-in for the RPC client's usages: a usage the backend found, as the front end shows it.
package com.jetbrains.rdclient.usages

import com.intellij.openapi.project.Project
import com.intellij.usages.Usage
import com.jetbrains.rd.ide.model.RdMergedUsage
import com.jetbrains.rd.ide.model.RdUsageBase
import com.jetbrains.rd.ide.model.RdUsageList

/** A usage of the backend's search, by its index there. */
open class FrontendUsageBase(val index: Int, val text: String) : Usage {
  override fun toString() = text
}

/** A usage that stands for several (those on one line). */
class FrontendMergeableUsage(index: Int, text: String, var mergedUsages: List<FrontendUsageBase>?) : FrontendUsageBase(index, text)

/** The front end's usage of [usage] from [list]. */
fun createUsage(usage: RdUsageBase, list: RdUsageList, project: Project): FrontendUsageBase = when (usage) {
  is RdMergedUsage -> FrontendMergeableUsage(usage.index, usage.text, usage.merged.map { FrontendUsageBase(it.index, it.text) })
  else -> FrontendUsageBase(usage.index, usage.text)
}
