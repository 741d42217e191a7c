/*
 * Carries one LanguageTool finding across the rd protocol: the eight values passed to
 * SpellCheckingResultItem, plus an optional incorrect-usage example. The companion marshaller
 * writes the fields in a fixed order, and read takes them back in that same order. A change to one
 * of the two methods must be made in the other as well, or every later field is misread. Equality
 * and hashing cover all nine fields. toString reuses print with a single-line PrettyPrinter, so
 * the string form and the structured dump show the same fields.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * Only incorrectExample is declared here. The other constructor arguments go unchanged to
 * SpellCheckingResultItem, and write, equals and hashCode below read them back as inherited
 * properties.
 */
@Suppress("EXPERIMENTAL_API_USAGE","EXPERIMENTAL_UNSIGNED_LITERALS","PackageDirectoryMismatch","UnusedImport","unused","LocalVariableName","CanBeVal","PropertyName","EnumEntryName","ClassName","ObjectPropertyName","UnnecessaryVariable","SpellCheckingInspection")
class LanguageToolCheckResultItem (
    val incorrectExample: LanguageToolIncorrectExample?,
    ruleId: String,
    ruleCategoryName: String,
    shortDescription: String,
    message: String,
    range: RdTextRange,
    suggestedReplacements: List<String>,
    suppressionPattern: SuppressionPattern?,
    htmlTooltip: String
) : SpellCheckingResultItem (
    ruleId,
    ruleCategoryName,
    shortDescription,
    message,
    range,
    suggestedReplacements,
    suppressionPattern,
    htmlTooltip
)  {
    
    /**
     * The rd framework uses _type and id to tie this marshaller to LanguageToolCheckResultItem.
     * The id is a fixed constant.
     */
    companion object : IMarshaller<LanguageToolCheckResultItem> {
        override val _type: KClass<LanguageToolCheckResultItem> = LanguageToolCheckResultItem::class
        override val id: RdId get() = RdId(-3195949340847973195)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): LanguageToolCheckResultItem  {
            // The inherited fields come first, in the order write uses. incorrectExample is read
            // last, even though the constructor takes it first.
            val ruleId = buffer.readString()
            val ruleCategoryName = buffer.readString()
            val shortDescription = buffer.readString()
            val message = buffer.readString()
            val range = RdTextRange.read(ctx, buffer)
            val suggestedReplacements = buffer.readList { buffer.readString() }
            val suppressionPattern = buffer.readNullable { SuppressionPattern.read(ctx, buffer) }
            val htmlTooltip = buffer.readString()
            val incorrectExample = buffer.readNullable { LanguageToolIncorrectExample.read(ctx, buffer) }
            val res = LanguageToolCheckResultItem(
                incorrectExample,
                ruleId,
                ruleCategoryName,
                shortDescription,
                message,
                range,
                suggestedReplacements,
                suppressionPattern,
                htmlTooltip
            )
            return res
        }
        
        /**
         * Mirrors read field by field. Swapping any two writes here without changing read would
         * shift every value after them.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: LanguageToolCheckResultItem)  {
            buffer.writeString(value.ruleId)
            buffer.writeString(value.ruleCategoryName)
            buffer.writeString(value.shortDescription)
            buffer.writeString(value.message)
            RdTextRange.write(ctx, buffer, value.range)
            buffer.writeList(value.suggestedReplacements) { v -> buffer.writeString(v)}
            buffer.writeNullable(value.suppressionPattern) { SuppressionPattern.write(ctx, buffer, it) }
            buffer.writeString(value.htmlTooltip)
            buffer.writeNullable(value.incorrectExample) { LanguageToolIncorrectExample.write(ctx, buffer, it) }
        }
        
        
        
    }
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // Compares runtime classes instead of using an is check. An instance of a subclass
        // therefore never equals a plain LanguageToolCheckResultItem, which keeps equals
        // symmetric.
        if (other == null || other::class != this::class) return false
        
        other as LanguageToolCheckResultItem
        
        if (incorrectExample != other.incorrectExample) return false
        if (ruleId != other.ruleId) return false
        if (ruleCategoryName != other.ruleCategoryName) return false
        if (shortDescription != other.shortDescription) return false
        if (message != other.message) return false
        if (range != other.range) return false
        // List equality is element by element and depends on order. The same suggestions in a
        // different order make two items unequal.
        if (suggestedReplacements != other.suggestedReplacements) return false
        if (suppressionPattern != other.suppressionPattern) return false
        if (htmlTooltip != other.htmlTooltip) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        // Folds the fields in the same order as equals, with multiplier 31. A null example or
        // suppression pattern adds 0. For example, if each of the first two fields hashed to 1,
        // the result after them would be (0*31+1)*31+1 = 32.
        var __r = 0
        __r = __r*31 + (incorrectExample?.hashCode() ?: 0)
        __r = __r*31 + ruleId.hashCode()
        __r = __r*31 + ruleCategoryName.hashCode()
        __r = __r*31 + shortDescription.hashCode()
        __r = __r*31 + message.hashCode()
        __r = __r*31 + range.hashCode()
        __r = __r*31 + suggestedReplacements.hashCode()
        __r = __r*31 + (suppressionPattern?.hashCode() ?: 0)
        __r = __r*31 + htmlTooltip.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("LanguageToolCheckResultItem (")
        printer.indent {
            print("incorrectExample = "); incorrectExample.print(printer); println()
            print("ruleId = "); ruleId.print(printer); println()
            print("ruleCategoryName = "); ruleCategoryName.print(printer); println()
            print("shortDescription = "); shortDescription.print(printer); println()
            print("message = "); message.print(printer); println()
            print("range = "); range.print(printer); println()
            print("suggestedReplacements = "); suggestedReplacements.print(printer); println()
            print("suppressionPattern = "); suppressionPattern.print(printer); println()
            print("htmlTooltip = "); htmlTooltip.print(printer); println()
        }
        printer.print(")")
    }
    
    /**
     * The string lists the same fields, in the same order, as the indented output of print.
     */
    override fun toString() = PrettyPrinter().singleLine().also { print(it) }.toString()
}
