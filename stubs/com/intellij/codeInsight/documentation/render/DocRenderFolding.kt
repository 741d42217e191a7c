// Stand-in for the host platform's rendered documentation: a documentation comment shown rendered is a custom fold region.
package com.intellij.codeInsight.documentation.render

import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.FoldRegion

/** Whether [region] shows a rendered documentation comment: in this host those are the custom fold regions. */
fun isDocRenderImplFolding(region: FoldRegion): Boolean = region is CustomFoldRegion
