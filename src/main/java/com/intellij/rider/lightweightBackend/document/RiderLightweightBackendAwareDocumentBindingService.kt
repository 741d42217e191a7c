/*
 * Binds frontend document info as the base service does. When the lightweight backend is enabled,
 * it also copies the result into the document model of the project's lightweight solution, so both
 * models hold the same entry for the id.
 */
package com.intellij.rider.lightweightBackend.document

import com.intellij.openapi.project.Project
import com.intellij.rider.lightweightBackend.isLightweightBackendEnabled
import com.intellij.rider.lightweightBackend.lightweightSolution
import com.jetbrains.rider.document.RiderDocumentBindingService
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.model.RdFrontendDocumentInfo
import com.jetbrains.rider.model.riderDocumentModel

class RiderLightweightBackendAwareDocumentBindingService(
  project: Project) :
  RiderDocumentBindingService(project) {

  override fun setInfoInProtocol(documentId: RdFrontendDocumentId, info: RdFrontendDocumentInfo): RdFrontendDocumentInfo {
    val result = super.setInfoInProtocol(documentId, info)

    if (!isLightweightBackendEnabled()) {
      return result
    }

    // The base result is what gets copied, not the incoming info.
    val map = project.lightweightSolution.riderDocumentModel.documentInfo
    map[documentId] = result
    return result
  }
}
