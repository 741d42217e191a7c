/*
 * Checks the grammar and spell-checker models across a ProtocolPair. The first test syncs maps,
 * sets, a version property and a nested CheckingScope in both directions, then calls
 * downloadLanguage from the front end. The second syncs user words and calls checkPhrases from the
 * front end, with the backend answering one result of a type only it has registered.
 * NewerCheckResultItem writes itself in the Unknown form, so the front end reads it as
 * SpellCheckingResultItem_Unknown.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.ide.model.RdLanguage
import com.jetbrains.rd.util.reactive.valueOrThrow
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test

class GrazieModelsTest {
  private val pair = ProtocolPair()

  @AfterEach
  fun close() = pair.close()

  @Test
  fun `grammar settings, the checking scope inside them included, stay equal on both sides`() {
    val front = pair.front.grazieSettingsModel
    val back = pair.back.grazieSettingsModel
    // A map entry and two set items change on the front end, while the version is set on the
    // backend and goes the other way.
    front.languageStates["de"] = GrazieLanguageState.DOWNLOADING
    front.enabledLanguages.add("de")
    front.exceptions.add("Rider")
    back.grazieSettingsVersion.set(3)
    val scope = CheckingScope()
    scope.checkInComments.set(true)
    scope.disabledPsiLanguages.add(RdLanguage("XML"))
    // The scope is filled before it is set, so its content crosses with it.
    front.scope.set(scope)
    awaitTrue("the settings reach the backend") {
      back.languageStates["de"] == GrazieLanguageState.DOWNLOADING && "de" in back.enabledLanguages && "Rider" in back.exceptions
    }
    awaitTrue("the version reaches the front end") { front.grazieSettingsVersion.value == 3 }
    awaitTrue("the scope reaches the backend") { back.scope.valueOrNull?.disabledPsiLanguages?.contains(RdLanguage("XML")) == true }
    // valueOrThrow can run here only because the awaitTrue above has seen a scope on the backend.
    assertEquals(true, back.scope.valueOrThrow.checkInComments.valueOrNull)

    // the scope the backend got is bound: changes to it come back to the front end's scope
    back.scope.valueOrThrow.checkInStringLiterals.set(false)
    back.scope.valueOrThrow.disabledPsiLanguages.remove(RdLanguage("XML"))
    // The map entry and a set item also change on the backend, so maps and sets are checked in
    // both directions.
    back.languageStates["de"] = GrazieLanguageState.AVAILABLE_LOCALLY
    back.exceptions.remove("Rider")
    awaitTrue("the backend's changes reach the front end") {
      // scope is the front end's own object, so the backend's changes must appear on it directly.
      scope.checkInStringLiterals.valueOrNull == false && scope.disabledPsiLanguages.isEmpty() &&
        front.languageStates["de"] == GrazieLanguageState.AVAILABLE_LOCALLY && front.exceptions.isEmpty()
    }

    // The backend answers true only for "de"; the calls below come from the front end.
    back.downloadLanguage.set { language -> language == "de" }
    assertEquals(listOf(true, false), listOf("de", "fr").map { front.downloadLanguage.asCall().sync(it) })
  }

  @Test
  fun `spell-checker words and phrase checks cross, results of unknown types as SpellCheckingResultItem_Unknown`() {
    val frontSettings = pair.front.spellCheckerSettingsModel
    frontSettings.userWords.add("protocol")
    frontSettings.version.set(2)
    val backSettings = pair.back.spellCheckerSettingsModel
    awaitTrue("the words reach the backend") { "protocol" in backSettings.userWords && backSettings.version.value == 2 }

    // Registered only on the backend, so the front end has no marshaller for this type's id and
    // falls back to the Unknown reader.
    pair.back.serializers.register(NewerCheckResultItem)
    val known = LanguageToolCheckResultItem(LanguageToolIncorrectExample("a apple", listOf("an apple")), "EN_A_VS_AN", "Grammar", "a/an",
      "Use 'an'", RdTextRange(0, 1), listOf("an"), SuppressionPattern("a apple", null), "<b>an</b>")
    val newer = NewerCheckResultItem("TYPO", RdTextRange(2, 7))
    var checked: List<PhraseWithDomain>? = null
    // Here the handler is on the backend and the front end is the caller.
    pair.back.grazieSpellCheckerModel.checkPhrases.set { phrases ->
      checked = phrases
      // Two phrases give two result lists, the second one empty.
      listOf(listOf(known, newer), emptyList())
    }
    // The second phrase has empty text and no parts, so empty strings and lists must cross as
    // well.
    val phrases = listOf(
      PhraseWithDomain("a apple tree", listOf(PhrasePartRange(RdTextRange(0, 12), PhrasePartKind.TEXT)), TextDomain.COMMENTS, RdLanguage("C#")),
      PhraseWithDomain("", emptyList(), TextDomain.LITERALS, RdLanguage("XML"))
    )
    val results = pair.front.grazieSpellCheckerModel.checkPhrases.asCall().sync(phrases)!!
    assertEquals(phrases, checked)
    assertEquals(2, results.size)
    assertEquals(known, results[0][0])
    val unknown = assertInstanceOf(SpellCheckingResultItem_Unknown::class.java, results[0][1])
    // The constructor sets the category to Spelling and no suppression pattern, and these reach
    // the front end through the Unknown form.
    assertEquals(listOf("TYPO", "Spelling", RdTextRange(2, 7), null), listOf(unknown.ruleId, unknown.ruleCategoryName, unknown.range, unknown.suppressionPattern))
    assertEquals(NewerCheckResultItem.id, unknown.unknownId)
    assertEquals(emptyList<SpellCheckingResultItem>(), results[1])
  }

  /** A result type a newer spell-checking service might send: the base fields and one flag more. */
  class NewerCheckResultItem(ruleId: String, range: RdTextRange) :
    SpellCheckingResultItem(ruleId, "Spelling", ruleId, ruleId, range, emptyList(), null, "") {
    companion object : IMarshaller<NewerCheckResultItem> {
      override val _type = NewerCheckResultItem::class
      override val id = RdId(78L)

      /**
       * Only the backend registers this type and the backend never reads one, so read is left
       * throwing.
       */
      override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = throw UnsupportedOperationException()

      override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NewerCheckResultItem) {
        // Writes the Unknown form with this type's id and one trailing byte, so the receiver gets
        // the base fields plus raw bytes; the suppression pattern is written as null.
        SpellCheckingResultItem_Unknown.write(ctx, buffer, SpellCheckingResultItem_Unknown(value.ruleId, value.ruleCategoryName,
          value.shortDescription, value.message, value.range, value.suggestedReplacements, null, value.htmlTooltip, id, byteArrayOf(1)))
      }
    }
  }
}
