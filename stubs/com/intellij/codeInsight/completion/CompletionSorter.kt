// Stand-in for the host platform's CompletionSorter: the ordered weighers that sort a completion's variants.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementWeigher

class CompletionSorter private constructor(val weighers: List<LookupElementWeigher>) {
  fun weigh(weigher: LookupElementWeigher): CompletionSorter = CompletionSorter(weighers + weigher)

  /** Puts [weighers] right after the weigher named [id], or last when there is none of that name. */
  fun weighAfter(id: String, vararg weighers: LookupElementWeigher): CompletionSorter {
    val index = this.weighers.indexOfFirst { it.toString() == id }
    if (index < 0) return CompletionSorter(this.weighers + weighers)
    return CompletionSorter(this.weighers.subList(0, index + 1) + weighers + this.weighers.subList(index + 1, this.weighers.size))
  }

  fun weighBefore(id: String, vararg weighers: LookupElementWeigher): CompletionSorter {
    val index = this.weighers.indexOfFirst { it.toString() == id }
    if (index < 0) return CompletionSorter(weighers.toList() + this.weighers)
    return CompletionSorter(this.weighers.subList(0, index) + weighers + this.weighers.subList(index, this.weighers.size))
  }

  /** Sorts [elements] by the weighers in order, the first deciding; [context] tells the weighers of the lookup the elements are in. */
  fun sort(elements: List<LookupElement>, context: com.intellij.codeInsight.lookup.WeighingContext): List<LookupElement> =
    elements.sortedWith { a, b ->
      for (w in weighers) {
        val r = compareValues(w.weigh(a, context) as Comparable<Any>?, w.weigh(b, context) as Comparable<Any>?)
        if (r != 0) return@sortedWith r
      }
      0
    }

  companion object {
    @JvmStatic
    fun emptySorter(): CompletionSorter = CompletionSorter(emptyList())
  }
}
