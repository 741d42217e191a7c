/*
 * Provides comparators that sort doc render items and render-pass items in ascending order by the
 * start offset of their text range.
 */
package com.jetbrains.rider.editors.inlineDoc

import com.intellij.codeInsight.documentation.render.DocRenderItem
import com.intellij.codeInsight.documentation.render.DocRenderPassFactory

internal val docRenderItemByStartOffset = compareBy<DocRenderItem> { it.highlighter.textRange.startOffset }
internal val docRenderPassItemByStartOffset = compareBy<DocRenderPassFactory.Item> { it.textRange.startOffset }
