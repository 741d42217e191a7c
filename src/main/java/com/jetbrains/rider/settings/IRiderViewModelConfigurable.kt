/*
 * Flattens any kind of searchable keywords into one list: nothing for empty or unmatched kinds,
 * the plain list as is, or every group's keywords joined in group order.
 */
package com.jetbrains.rider.settings

import com.jetbrains.rider.model.DefaultSearchableKeywords
import com.jetbrains.rider.model.EmptyKeywords
import com.jetbrains.rider.model.GroupedSearchableKeywords
import com.jetbrains.rider.model.SearchableKeywords

fun SearchableKeywords.getAllKeywords(): List<String> =
    when (this) {
      is EmptyKeywords -> emptyList()
      is DefaultSearchableKeywords -> keywords
      is GroupedSearchableKeywords -> keywords.map { it.keywords }.flatten()
      else -> emptyList()
    }
