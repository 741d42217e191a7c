// Stand-in for the backend's spell checking of open documents: the words of comments and string literals (a doc comment's
// tags left out) that are neither in a small English word list (as it stands or as a plural) nor among the words of the
// solution's names are sent as spell-check targets (typos).
package com.jetbrains.rd.backend

import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rider.model.SpellCheckerTargetData
import com.jetbrains.rider.model.SpellCheckerTargetRangeHighlighterModel

/** The English words the stand-in knows (a small list; words of the solution's names are known too). */
private val englishWords = """
  a about above after again all also an and any are as at be because been before being below between both but by can
  could did do does done down during each else end every few first for from further get gets given go goes had has have
  here how if in into is it its just last least less like make many may more most much must new next no not now of off
  on once one only or other our out over own same see set should since so some such than that the their them then there
  these they this those through to too under until up upon use used very was we were what when where which while who why
  will with would yet you your today tomorrow yesterday day days week time times
  add added amount bill buy call calls check checked count customer customers date deliver delivered delivery due each
  item items list money name names note notes number order orders paid pay payment payments place placed price prices
  product products receive received sale sell send sent ship shipped shipping shop total value
  code comment comments class method methods value values string strings text file files line lines todo fixme hack
  """.trim().split(Regex("\\s+")).toSet()

private val comment = Regex("""//[^\n]*|/\*[\s\S]*?\*/""")
private val stringLiteral = Regex("\"(?:[^\"\\\\\\n]|\\\\.)*\"")
private val word = Regex("[A-Za-z]{3,}")
private val xmlTag = Regex("</?\\w+[^<>]*>")
private val nameWord = Regex("[A-Z]?[a-z]+|[A-Z]+(?![a-z])")

/** The words the names (identifiers) of [sources] are made of, by camel humps, lower case. */
fun namesWords(sources: List<String>): Set<String> = sources.flatMap { text ->
  Regex("\\b[A-Za-z_]\\w*\\b").findAll(text.replace(comment, " ").replace(stringLiteral, " ")).flatMap { nameWord.findAll(it.value) }.map { it.value.lowercase() }
}.toSet()

/** A spell-check target over each unknown word of [text]'s comments ("Comment") and string literals ("StringLiteral"), ids from [firstId]. */
fun spellingOf(text: String, sources: List<String>, firstId: Long): List<HighlighterModel> {
  val known = englishWords + namesWords(sources + text)
  val places = comment.findAll(text).map { it to "Comment" } + stringLiteral.findAll(text).filter { s -> comment.findAll(text).none { s.range.first in it.range } }.map { it to "StringLiteral" }
  // a word is known as it stands or as the plural of a known word (orders, places)
  fun isKnown(w: String) = w in known || listOf("s", "es").any { w.endsWith(it) && w.dropLast(it.length) in known }
  var id = firstId
  return places.flatMap { (place, kind) ->
    // the tags of a doc comment (<summary>) are no words of it
    word.findAll(place.value.replace(xmlTag) { " ".repeat(it.value.length) }).filter { !isKnown(it.value.lowercase()) }.map {
      val start = place.range.first + it.range.first
      SpellCheckerTargetRangeHighlighterModel(SpellCheckerTargetData(kind), 0, true, null, false, false, false, it.value, "TYPO", id++, emptyMap(), start, start + it.value.length)
    }
  }.sortedBy { it.start }.toList()
}
