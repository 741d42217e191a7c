// Stand-in for the host platform's LookupElementRenderer: fills in how a lookup element is shown.
package com.intellij.codeInsight.lookup

abstract class LookupElementRenderer<T : LookupElement> {
  abstract fun renderElement(element: T, presentation: LookupElementPresentation)
}
