package com.jetbrains.rider.inlayHints

import com.intellij.codeInsight.highlighting.BraceHighlightingCustomizer
import com.jetbrains.rider.editors.EditorMarkupTestBase
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The platform's scope hint at a brace gives way once the backend's markup of the document supplies its own. */
class RiderBraceHighlightingCustomizerTest : EditorMarkupTestBase() {
  @Test
  fun `the scope hint is hidden when the backend's markup brings a brace hint`() {
    val editor = openWithMarkup("Scope.cs", "class C {\n  void M() {\n  }\n}\n")
    val customizer = BraceHighlightingCustomizer.getInstance(project)
    assertTrue(customizer.shouldShowScopeHint(editor))

    markup.invisibleBraceHintProvider.set("backend brace hints")
    assertFalse(customizer.shouldShowScopeHint(editor))
  }
}
