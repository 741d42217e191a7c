package com.jetbrains.rider.quickDoc

import com.intellij.platform.backend.documentation.DocumentationContent
import kotlinx.coroutines.flow.FlowCollector

/** Passes each added content on as the base documentation followed by it. */
internal class RiderDocumentationTargetComputeDocumentationClosure1x1(
  private val collector: FlowCollector<DocumentationContent>,
  private val highlightedContent: String
) : FlowCollector<DocumentationContent> {
  override suspend fun emit(value: DocumentationContent) {
    collector.emit(DocumentationContent.content(highlightedContent + value.html))
  }
}
