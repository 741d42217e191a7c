package com.jetbrains.rider.problemsView

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdProblemsViewActionBase
import com.jetbrains.rd.ide.model.RdProblemsViewItemAttentionKind

/**
 * The source of the problems the front end itself reports for a project (toolset and environment checks).
 */
class RiderProblemsProvider(val project: Project)

/**
 * A problem shown in the problems view: its title and description, how much attention it needs, the
 * subsystem it is filed under, the actions it offers, and the file and line it is about, if any.
 */
class RiderProblem(
  val provider: RiderProblemsProvider,
  val title: String,
  val description: String,
  val attentionKind: RdProblemsViewItemAttentionKind,
  val subsystem: String,
  val actions: List<RdProblemsViewActionBase>,
  val file: VirtualFile?,
  val line: Int?,
)
