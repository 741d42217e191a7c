package com.jetbrains.rider.settings.simple

/** The backend's page of inspection severities, shown by its page id. */
class CodeInspectionSeverityPage : SimpleOptionsPage("Inspection Severity", "CodeInspectionSeverity") {
  override fun getId(): String = pageId
}
