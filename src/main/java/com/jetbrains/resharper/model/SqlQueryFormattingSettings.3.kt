package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.util.string.IPrintable
import kotlin.reflect.KClass

/**
 * These are the SQL formatting options sent as one flat value. Int members hold choice-like
 * options and counts, and Bool members hold on/off switches. The companion handles serialization,
 * so any member change also needs the same change in read and write.
 */
class SqlQueryFormattingSettings : IPrintable {

	//companion

	// Marshaller that reads and writes the formatting settings in a fixed order.
	companion object : IMarshaller<SqlQueryFormattingSettings> {
		/**
		 * This tells the framework which class this marshaller handles, so it must stay the same
		 * class the companion belongs to.
		 */
		override val _type: KClass<SqlQueryFormattingSettings> = SqlQueryFormattingSettings::class

		/**
		 * The peer uses this fixed identifier to pick this marshaller for incoming data. It must
		 * stay the same on both sides, so it is a hard-coded literal rather than something derived
		 * from the class. Changing it stops values of this type from being recognised.
		 */
		override val id: RdId get() = RdId(1176016073838551637L)

		/**
		 * This builds a new settings object from the buffer on every call. It reads exactly as
		 * many Ints and Bools as write emits and nothing else. A shorter or truncated buffer fails
		 * inside the buffer read calls, not here.
		 */
		override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlQueryFormattingSettings {
			// Arguments are matched to the constructor only by position, so this list must follow
			// the exact order and types of the calls in write below. For example, the first four
			// values are Ints, then three Bools. If one readInt were swapped for readBool, every
			// later value would be read from the wrong place in the buffer, and the settings would
			// come out wrong without any error.
			return SqlQueryFormattingSettings(
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readBool(),
				buffer.readInt(),
				buffer.readBool(),
				buffer.readBool()
			)
		}

		/**
		 * Every field is written in a fixed order with no names or tags, so the stream holds only
		 * the values. Adding, removing or reordering a line here changes the wire layout. The read
		 * list above and the peer's copy of this marshaller must change with it in the same
		 * position. A new field has to go at the same index on both sides with the same Int or
		 * Bool type.
		 */
		override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlQueryFormattingSettings) {
			// The leading four Ints are the general clause layout options. They come first on the
			// wire, and read consumes them before the first Bool.
			buffer.writeInt(value.alignTheFirstWordOfClause)
			buffer.writeInt(value.placeClauseElementsOn)
			buffer.writeInt(value.placeCommaCommon)
			buffer.writeInt(value.collapseShortStatements)
			buffer.writeBool(value.keepSectionElementsUnderSectionHeader)
			buffer.writeBool(value.alignSectionElements)
			buffer.writeBool(value.alignLineCommentsAtRightOfElements)
			buffer.writeInt(value.placeIntoOnTheNewLine)
			buffer.writeInt(value.placeIntoClauseElementsOn)
			buffer.writeInt(value.placeValuesClauseElementsOn)
			buffer.writeInt(value.insertStatementPlaceOpeningParenthesis)
			buffer.writeInt(value.placeColumnsOrValues)
			buffer.writeInt(value.insertStatementPlaceClosingParenthesis)
			buffer.writeInt(value.wrapColumnsOrValues)
			buffer.writeInt(value.insertStatementPlaceComma)
			buffer.writeBool(value.insertStatementSpacesWithinParentheses)
			buffer.writeBool(value.collapseShortMultiRowValues)
			buffer.writeBool(value.alignMultiRowValues)
			buffer.writeBool(value.alignMultiRowValuesWithInsert)
			// These three Ints feed the multi-row VALUES alignment and are written next to each
			// other. Keep them together so their positions in read stay lined up.
			buffer.writeInt(value.alignMultiRowValuesPercentile)
			buffer.writeInt(value.alignMultiRowValuesMinimalIncreaseThreshold)
			buffer.writeInt(value.alignMultiRowValuesBreakThreshold)
			buffer.writeInt(value.updateStatementPlaceElementsOn)
			buffer.writeInt(value.updateStatementWrapElements)
			buffer.writeInt(value.updateStatementPlaceComma)
			buffer.writeBool(value.alignEquals)
			buffer.writeInt(value.withClausePlaceElementsOn)
			buffer.writeInt(value.withClauseWrapElements)
			buffer.writeInt(value.withClausePlaceComma)
			buffer.writeBool(value.withClauseAlignAs)
			buffer.writeInt(value.selectClausePlaceElementsOn)
			buffer.writeInt(value.selectClauseWrapElements)
			buffer.writeInt(value.selectClausePlaceComma)
			buffer.writeBool(value.newLineAfterAllDistinct)
			buffer.writeInt(value.keepItemsOnOneLineIfLessOrEqual)
			buffer.writeInt(value.selectClauseUseAs)
			buffer.writeBool(value.selectClauseAlignAs)
			buffer.writeBool(value.treatAsteriskAsRegular)
			buffer.writeInt(value.fromClausePlaceElementsOn)
			buffer.writeInt(value.fromClauseWrapElements)
			buffer.writeInt(value.fromClausePlaceComma)
			buffer.writeBool(value.wrapFirstJoin)
			buffer.writeBool(value.wrapNextJoin)
			buffer.writeBool(value.indentJoin)
			buffer.writeInt(value.placeJoinInJoinOnlyQueriesUnder)
			buffer.writeBool(value.alignJoinedTables)
			buffer.writeBool(value.alignTableAliases)
			buffer.writeBool(value.wrapOnAndUsing)
			buffer.writeInt(value.placeOnAndUsingUnder)
			buffer.writeInt(value.whereClausePlaceElementsOn)
			buffer.writeInt(value.whereClauseWrapElements)
			buffer.writeInt(value.placeTopLevelAndOrUnder)
			buffer.writeInt(value.groupByClausePlaceElementsOn)
			buffer.writeInt(value.groupByClauseWrapElements)
			buffer.writeInt(value.groupByClausePlaceComma)
			buffer.writeBool(value.alignAscDesc)
			buffer.writeInt(value.subqueryPlaceOpeningParenthesis)
			buffer.writeInt(value.placeSubquery)
			buffer.writeInt(value.subqueryPlaceClosingParenthesis)
			buffer.writeInt(value.subquerySpaceAfterKeyword)
			buffer.writeBool(value.subquerySpacesWithinParentheses)
			buffer.writeInt(value.createTablePlaceOpeningParenthesis)
			buffer.writeInt(value.createTablePlaceElements)
			buffer.writeInt(value.createTablePlaceClosingParenthesis)
			buffer.writeBool(value.createTableCollapseWhenShort)
			buffer.writeInt(value.wrapAlteringInstructions)
			buffer.writeBool(value.indentAlteringInstructions)
			buffer.writeBool(value.alignAlteringInstructions)
			buffer.writeInt(value.wrapAlteredItems)
			buffer.writeBool(value.indentAlteredItems)
			buffer.writeBool(value.alignAlteredItems)
			buffer.writeBool(value.alterTableAlignTypes)
			buffer.writeBool(value.alterTableAlignDefaults)
			buffer.writeBool(value.alterTableAlignNullabilities)
			buffer.writeBool(value.wrapConstraint)
			buffer.writeBool(value.wrapKeyCheck)
			buffer.writeBool(value.wrapReferences)
			buffer.writeBool(value.wrapCascadeAndDeferrability)
			buffer.writeBool(value.createSchemaIndentContent)
			// The minimum and maximum blank-line counts are written as two separate Ints in this
			// order. Read passes them back in the same order, so swapping these lines would
			// silently swap the two limits.
			buffer.writeInt(value.createSchemaMinimumBlankLinesBetweenDeclarations)
			buffer.writeInt(value.createSchemaMaximumBlankLinesBetweenDeclarations)
			buffer.writeBool(value.viewsWrapAs)
			buffer.writeBool(value.viewsWrapTheBeginningOfTheQuery)
			buffer.writeBool(value.viewsIndentQuery)
			buffer.writeBool(value.wrapFirstOption)
			buffer.writeBool(value.wrapNextOption)
			buffer.writeBool(value.indentOptions)
			buffer.writeBool(value.alignOptions)
			buffer.writeInt(value.wrapCommandEndingSemicolon)
			buffer.writeInt(value.commandsFollowByBlankLines)
			buffer.writeBool(value.wrapEveryStatement)
			buffer.writeInt(value.keepBlankLinesInCode)
			buffer.writeBool(value.declaredVariablesWrapSection)
			buffer.writeInt(value.wrapVariables)
			buffer.writeBool(value.declaredVariablesAlignTypes)
			buffer.writeBool(value.declaredVariablesAlignAssignments)
			buffer.writeBool(value.declaredVariablesAlignExpressions)
			buffer.writeInt(value.routineArgumentsPlaceOpeningParenthesis)
			buffer.writeInt(value.routineArgumentsPlaceElements)
			buffer.writeInt(value.routineArgumentsPlaceClosingParenthesis)
			buffer.writeInt(value.routineArgumentsWrapElements)
			buffer.writeInt(value.routineArgumentsPlaceComma)
			buffer.writeBool(value.routineArgumentsSpacesWithinParentheses)
			buffer.writeBool(value.routineArgumentsAlignTypes)
			buffer.writeBool(value.routineStatementWrapAs)
			buffer.writeBool(value.routineStatementWrapOpeningDollarQuote)
			buffer.writeBool(value.routineStatementWrapTheContentAfterOpeningDollarQuote)
			buffer.writeBool(value.routineStatementWrapBeforeClosingDollarQuote)
			buffer.writeBool(value.routineStatementWrapOptionsAfterClosingDollarQuote)
			buffer.writeBool(value.wrapThen)
			buffer.writeBool(value.wrapElse)
			buffer.writeBool(value.ifThenWrapInnerCode)
			buffer.writeBool(value.indentThenAndElse)
			buffer.writeBool(value.indentEndIf)
			buffer.writeBool(value.ifThenCollapseWhenShort)
			buffer.writeBool(value.wrapLoop)
			buffer.writeBool(value.indentLoop)
			buffer.writeBool(value.indentEndLoop)
			buffer.writeBool(value.loopCollapseWhenShort)
			buffer.writeBool(value.cortegeAddSpaceBeforeOpeningParenthesis)
			buffer.writeBool(value.cortegeSpaceWithinParenthesis)
			buffer.writeBool(value.cortegePlaceCommaToBegin)
			buffer.writeBool(value.cortegeSpaceBeforeComma)
			buffer.writeBool(value.cortegeSpaceAfterComma)
			// This is the only Int among the trailing expression-spacing options. Its position
			// between two runs of Bools must match the single readInt in the same spot in read.
			buffer.writeInt(value.binaryExpressionUseSpacesAroundOperators)
			buffer.writeBool(value.binaryExpressionAlignOperandsInBinaryExpressions)
			buffer.writeBool(value.binaryExpressionSpaceWithinParenthesizedSubExpressions)
			buffer.writeBool(value.functionCallSpaceWithinParentheses)
			buffer.writeBool(value.functionCallSpaceBeforeComma)
			buffer.writeBool(value.functionCallSpaceAfterComma)
			buffer.writeBool(value.caseWrapWhen)
			buffer.writeBool(value.caseIndentWhenIfWrapped)
			buffer.writeBool(value.caseWrapThen)
			buffer.writeBool(value.caseAlignThen)
			buffer.writeBool(value.caseAlignElseUnderThenWhenThenAligned)
			// caseAlignEnd is an Int placed between Bools. It lines up with the readInt that comes
			// just before the final two readBool calls.
			buffer.writeInt(value.caseAlignEnd)
			buffer.writeBool(value.caseKeepNewLineAfterThenElse)
			buffer.writeBool(value.caseCollapseShortClause)
		}

	}
}
