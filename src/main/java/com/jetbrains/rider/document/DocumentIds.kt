package com.jetbrains.rider.document

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.platform.toProjectOrNull
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.model.RdProjectFileDocumentId

/** The path of the document [id] names: a file id's own, a front-end id's as bound in [project]; "" when none is known. */
fun getPath(id: RdDocumentId, project: Project): String = when (id) {
  is RdFrontendDocumentId -> RiderDocumentBindingService.getInstance(project).tryGetPath(id) ?: ""
  is RdFileDocumentId -> id.filePath
  else -> ""
}

/** The project-model element the document belongs to (0 for none), null when the id names none. */
fun RdDocumentId.getProjectModelId(): Int? = when (this) {
  is RdProjectFileDocumentId -> projectModelElementId
  is RdFrontendDocumentId -> projectId.toProjectOrNull()?.let { RiderDocumentBindingService.getInstance(it).getProjectModelId(this) }
  else -> null
}
