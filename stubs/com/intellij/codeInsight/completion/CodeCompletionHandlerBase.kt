// Stand-in for the host platform's CodeCompletionHandlerBase: the keys it reads from lookup items, and a completion
// called in an editor, shown as a lookup.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.completion.impl.CompletionServiceImpl
import com.intellij.openapi.util.Key

open class CodeCompletionHandlerBase {
  companion object {
    /** Set on an item that the handler inserts at once, without waiting for the lookup. */
    @JvmField
    val DIRECT_INSERTION: Key<Boolean> = Key.create("CodeCompletionHandlerBase.directInsertion")
  }

  private var completionType = CompletionType.BASIC

  constructor()

  constructor(completionType: CompletionType) {
    this.completionType = completionType
  }

  /**
   * Completes at the caret of [editor]: the contributors of the file's language fill a lookup with the variants that
   * match the identifier before the caret, and the lookup is shown (an empty one is not). [time] counts the calls
   * in a row (0 for an automatic popup).
   */
  fun invokeCompletion(project: com.intellij.openapi.project.Project, editor: com.intellij.openapi.editor.Editor, time: Int = 1) {
    val file = com.intellij.psi.PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return
    val caret = editor.caretModel.currentCaret
    val offset = caret.offset
    val contributors = CompletionContributor.forLanguage(com.intellij.psi.util.PsiUtilCore.getLanguageAtOffset(file, offset))
    val context = CompletionInitializationContextImpl(editor, caret, file, completionType, time)
    contributors.forEach { it.beforeCompletion(context) }
    val prefix = CompletionUtil.findIdentifierPrefix(editor.document, offset, com.intellij.patterns.StandardPatterns.character().javaIdentifierPart(),
                                                     com.intellij.patterns.StandardPatterns.character().javaIdentifierStart())
    val lookup = com.intellij.codeInsight.lookup.impl.LookupImpl(com.jetbrains.rdclient.client.getFrontendProjectSession(project), editor)
    val indicator = CompletionProgressIndicator(editor, caret, time, lookup, completionType)
    CompletionServiceImpl.setCompletionPhase(CompletionPhase.BgCalculation(indicator))
    // the lookup is the editor's active one while its items are fetched: keys typed meanwhile join its prefix
    lookup.setLookupStart(offset - prefix.length)
    com.intellij.codeInsight.lookup.impl.LookupManagerImpl.getInstance(project).activateLookup(lookup)
    // the application's listeners are told on the UI thread before the contributors' thread starts, as in the host
    com.intellij.openapi.application.ApplicationManager.getApplication().messageBus.syncPublisher(CompletionContributorListener.TOPIC)
      .beforeCompletionContributorThreadStarted(indicator, context)
    val parameters = CompletionParameters(file.findElementAt(offset) ?: file, file, completionType, offset, time, editor, indicator)
    val variants = ArrayList<Pair<com.intellij.codeInsight.lookup.LookupElement, CompletionResultSet>>()
    val result = CompletionResultSet(com.intellij.codeInsight.completion.impl.CamelHumpMatcher(prefix), CompletionSorter.emptySorter()) { element, set -> variants.add(element to set) }
    // the contributors run on a pooled thread, as in the host; the UI thread meanwhile goes on dispatching its events
    val loop = java.awt.Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    val filled = com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread {
      try {
        for (contributor in contributors) {
          if (result.isStopped) break
          contributor.fillCompletionVariants(parameters, result)
        }
      }
      finally {
        loop.exit()
      }
    }
    if (java.awt.EventQueue.isDispatchThread()) loop.enter()
    filled.get()
    // a key typed meanwhile that ends the lookup ended the completion
    if (lookup.isLookupDisposed) return
    // the items are matched by the matcher and ordered by the sorter of the result set they were added to (the first one's),
    // with the keys typed while they were fetched; a lookup that none matches closes
    variants.forEach { (element, set) -> lookup.addItem(element, set.prefixMatcher) }
    variants.firstOrNull()?.let { lookup.setSorter(it.second.sorter) }
    lookup.arrangeItems()
    if (lookup.items.isEmpty()) return lookup.hideLookup(false)
    CompletionServiceImpl.setCompletionPhase(CompletionPhase.ItemsCalculated(indicator))
    com.intellij.codeInsight.lookup.impl.LookupManagerImpl.getInstance(project).showLookup(lookup)
    com.intellij.idea.HostConsole.output.println("[lookup] " + lookup.items.joinToString(", ") { it.lookupString })
  }
}
