// Stand-in for the host client's element of the implementation view: a piece of a file's text the backend found.
package com.jetbrains.rdclient.showImplementations

import com.intellij.codeInsight.hint.ImplementationViewElement
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/** [text] is the element's text, at [range] of [containingFile]; [navigationOffset] is where its name is in the file. */
class FrontendImplementationViewElement(
  val project: Project,
  val containingFile: VirtualFile?,
  val text: String?,
  val range: TextRange,
  val navigationOffset: Int
) : ImplementationViewElement()
