// Stand-in for the host platform's FeedbackDescriptionProvider: adds text to feedback and error-report descriptions
// (extension point com.intellij.feedbackDescriptionProvider).
package com.intellij.ide

import com.intellij.openapi.project.Project

interface FeedbackDescriptionProvider {
  suspend fun getDescription(project: Project?): String?
}
