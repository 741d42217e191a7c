package com.jetbrains.rider.settings.tree

import com.jetbrains.rd.ide.model.CodeStyleSection

/** The row of a titled section of options; its option rows are its children. */
class CodeStyleTreeNodeSection(val section: CodeStyleSection) : CodeStyleTreeNodeBase() {
  override val description: String get() = section.title
}
