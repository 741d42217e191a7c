/*
 * Base type for spell-checking results that carry rule data, a text range, replacements, an
 * optional suppression pattern and a tooltip. Its companion reads instances whose type id is not
 * recognised: it decodes the shared fields, then keeps the rest of the instance as raw bytes in
 * SpellCheckingResultItem_Unknown. This keeps the whole payload intact even when the subtype is
 * not known here.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.util.string.IPrintable

abstract class SpellCheckingResultItem (
    val ruleId: String,
    val ruleCategoryName: String,
    val shortDescription: String,
    val message: String,
    val range: RdTextRange,
    val suggestedReplacements: List<String>,
    val suppressionPattern: SuppressionPattern?,
    val htmlTooltip: String
) : IPrintable   {
    
    companion object : IAbstractDeclaration<SpellCheckingResultItem> {
        override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): SpellCheckingResultItem  {
            val position = buffer.position
            // Fields are read in the same order that SpellCheckingResultItem_Unknown.write emits
            // them, and a change of order on either side would misread every later field.
            val ruleId = buffer.readString()
            val ruleCategoryName = buffer.readString()
            val shortDescription = buffer.readString()
            val message = buffer.readString()
            val range = RdTextRange.read(ctx, buffer)
            val suggestedReplacements = buffer.readList { buffer.readString() }
            val suppressionPattern = buffer.readNullable { SuppressionPattern.read(ctx, buffer) }
            val htmlTooltip = buffer.readString()
            // the remaining bytes of this instance are kept as they are
            val unknownBytes = ByteArray(position + size - buffer.position)
            buffer.readByteArrayRaw(unknownBytes)
            return SpellCheckingResultItem_Unknown(ruleId, ruleCategoryName, shortDescription, message, range, suggestedReplacements, suppressionPattern, htmlTooltip, unknownId, unknownBytes)
        }
    }
}
