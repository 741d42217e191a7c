/*
 * Checks that a TextModificationMap folds the changes added to it, and that
 * TextModificationMapsDiff turns the local result into the remote one. merge starts a DocumentImpl
 * from the initial text and applies the local map's pairs to it. It then applies the diff built
 * from the remote map, the local map and the initial text, and returns the document's text. Each
 * test compares that text with what the remote changes alone would make of the initial text.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.util.text.CharArrayUtil
import com.jetbrains.rd.rdtext.intrinsics.RdTextChange
import com.jetbrains.rd.rdtext.intrinsics.RdTextChangeKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TextModificationMapsDiffTest {
  /**
   * Converts each RdTextChange with toTextChange and adds it to a new map in the order given.
   */
  private fun map(vararg changes: RdTextChange) = TextModificationMap().apply { changes.forEach { add(it.toTextChange()) } }

  /** Turns the text typed here into the backend's result for the same keys, as a commit of a typing session does. */
  private fun merge(initial: String, local: TextModificationMap, remote: TextModificationMap): String {
    val initialText = CharArrayUtil.createImmutableCharSequence(initial)
    val document = DocumentImpl(initial)
    // Pairs are applied in reverse of the order getSortedPairs returns them, so with pairs sorted
    // by offset a later pair never shifts the offset of one before it.
    local.getSortedPairs(initialText).asReversed().forEach { it.applyChange(document) }
    // The diff takes the remote map first and the local map second, and it is applied to the
    // document that already holds the local result.
    TextModificationMapsDiff.build(remote, local, initialText).forEach { it.applyChange(document) }
    return document.text
  }

  @Test
  fun `the backend's result replaces what was typed here, edits of both sides merged`() {
    // typed "(" here; the backend typed "(" too, closed it with ")" and reformatted the line's start
    val local = map(RdTextChange(RdTextChangeKind.Insert, 9, "", "(", 13))
    val remote = map(
      RdTextChange(RdTextChangeKind.Insert, 9, "", "(", 13),
      RdTextChange(RdTextChangeKind.Insert, 10, "", ")", 14),
      RdTextChange(RdTextChangeKind.Replace, 0, "void", "int ", 14))
    // The remote changes on "void Main {}" give "void Main() {}". Replacing "void" at 0 with "int
    // " then gives two spaces before "Main", because the replacement ends in a space.
    assertEquals("int  Main() {}", merge("void Main {}", local, remote))
  }

  @Test
  fun `typing the backend did not repeat is undone, and a map folds consecutive keys into one change`() {
    val local = map(
      RdTextChange(RdTextChangeKind.Insert, 3, "", "a", 5),
      RdTextChange(RdTextChangeKind.Insert, 4, "", "b", 6),
      RdTextChange(RdTextChangeKind.Remove, 0, "x", "", 5))
    // "a" at 3 and then "b" at 4 follow each other and fold into one pair, and the removal at 0 is
    // a second pair.
    assertEquals(2, local.getSortedPairs("xyzw").size)
    // The local result "yzabw" is undone in full, the removed "x" included, and only the remote
    // "!" at 4 is kept.
    assertEquals("xyzw!", merge("xyzw", local, map(RdTextChange(RdTextChangeKind.Insert, 4, "", "!", 5))))
  }
}
