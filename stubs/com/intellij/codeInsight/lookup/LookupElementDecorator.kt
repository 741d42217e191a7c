// Stand-in for the host platform's LookupElementDecorator: a lookup element that wraps another and acts as it.
package com.intellij.codeInsight.lookup

abstract class LookupElementDecorator<T : LookupElement> protected constructor(val delegate: T) : LookupElement() {
  override fun getLookupString(): String = delegate.lookupString

  override fun getAllLookupStrings(): Set<String> = delegate.allLookupStrings

  override fun getObject(): Any = delegate.`object`

  override fun renderElement(presentation: LookupElementPresentation) = delegate.renderElement(presentation)

  override fun handleInsert(context: com.intellij.codeInsight.completion.InsertionContext) = delegate.handleInsert(context)
}
