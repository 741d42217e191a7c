// Stand-in for the host platform's StandardPatterns: patterns over characters.
package com.intellij.patterns

import com.intellij.util.ProcessingContext

/** A pattern of characters, narrowed by the conditions added to it. */
class CharPattern private constructor(private val condition: (Char) -> Boolean) : ElementPattern<Char> {
  constructor() : this({ true })

  override fun accepts(o: Any?): Boolean = o is Char && condition(o)

  override fun accepts(o: Any?, context: ProcessingContext?): Boolean = accepts(o)

  fun javaIdentifierPart(): CharPattern = CharPattern { condition(it) && Character.isJavaIdentifierPart(it) }

  fun javaIdentifierStart(): CharPattern = CharPattern { condition(it) && Character.isJavaIdentifierStart(it) }
}

object StandardPatterns {
  @JvmStatic
  fun character(): CharPattern = CharPattern()
}
