/*
 * Holds a complete set of SQL formatting options as one immutable value and moves it into and out
 * of an rd protocol buffer. Each option is either a Boolean switch or an Int, and the code carries
 * every Int without checking its range. The companion object is the marshaller: write appends
 * every property to an AbstractBuffer one after another, and read takes the values back in the
 * same sequence and passes them by position to the constructor. No names or tags go into the
 * buffer, so the order of the constructor parameters, of read and of write together form the wire
 * layout, and both ends must agree on it.
 */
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
 * As a data class, its equality, hashCode, copy and toString cover every constructor property, so
 * two settings objects are equal only when each option matches. Because every property is a val,
 * copy(name = value) is the way to derive a variant. Int options are opaque codes here: nothing in
 * this class limits them, so a negative or out-of-range number passes through unchanged. The
 * parameter order below is also the serialized order, so reordering, inserting or removing a
 * parameter changes what read and write expect.
 */
public data class SqlQueryFormattingSettings(
  val alignTheFirstWordOfClause: Int,
  val placeClauseElementsOn: Int,
  val placeCommaCommon: Int,
  val collapseShortStatements: Int,
  val keepSectionElementsUnderSectionHeader: Boolean,
  val alignSectionElements: Boolean,
  val alignLineCommentsAtRightOfElements: Boolean,
  val placeIntoOnTheNewLine: Int,
  val placeIntoClauseElementsOn: Int,
  val placeValuesClauseElementsOn: Int,
  val insertStatementPlaceOpeningParenthesis: Int,
  val placeColumnsOrValues: Int,
  val insertStatementPlaceClosingParenthesis: Int,
  val wrapColumnsOrValues: Int,
  val insertStatementPlaceComma: Int,
  val insertStatementSpacesWithinParentheses: Boolean,
  val collapseShortMultiRowValues: Boolean,
  val alignMultiRowValues: Boolean,
  val alignMultiRowValuesWithInsert: Boolean,
  val alignMultiRowValuesPercentile: Int,
  val alignMultiRowValuesMinimalIncreaseThreshold: Int,
  val alignMultiRowValuesBreakThreshold: Int,
  val updateStatementPlaceElementsOn: Int,
  val updateStatementWrapElements: Int,
  val updateStatementPlaceComma: Int,
  val alignEquals: Boolean,
  val withClausePlaceElementsOn: Int,
  val withClauseWrapElements: Int,
  val withClausePlaceComma: Int,
  val withClauseAlignAs: Boolean,
  val selectClausePlaceElementsOn: Int,
  val selectClauseWrapElements: Int,
  val selectClausePlaceComma: Int,
  val newLineAfterAllDistinct: Boolean,
  val keepItemsOnOneLineIfLessOrEqual: Int,
  val selectClauseUseAs: Int,
  val selectClauseAlignAs: Boolean,
  val treatAsteriskAsRegular: Boolean,
  val fromClausePlaceElementsOn: Int,
  val fromClauseWrapElements: Int,
  val fromClausePlaceComma: Int,
  val wrapFirstJoin: Boolean,
  val wrapNextJoin: Boolean,
  val indentJoin: Boolean,
  val placeJoinInJoinOnlyQueriesUnder: Int,
  val alignJoinedTables: Boolean,
  val alignTableAliases: Boolean,
  val wrapOnAndUsing: Boolean,
  val placeOnAndUsingUnder: Int,
  val whereClausePlaceElementsOn: Int,
  val whereClauseWrapElements: Int,
  val placeTopLevelAndOrUnder: Int,
  val groupByClausePlaceElementsOn: Int,
  val groupByClauseWrapElements: Int,
  val groupByClausePlaceComma: Int,
  val alignAscDesc: Boolean,
  val subqueryPlaceOpeningParenthesis: Int,
  val placeSubquery: Int,
  val subqueryPlaceClosingParenthesis: Int,
  val subquerySpaceAfterKeyword: Int,
  val subquerySpacesWithinParentheses: Boolean,
  val createTablePlaceOpeningParenthesis: Int,
  val createTablePlaceElements: Int,
  val createTablePlaceClosingParenthesis: Int,
  val createTableCollapseWhenShort: Boolean,
  val wrapAlteringInstructions: Int,
  val indentAlteringInstructions: Boolean,
  val alignAlteringInstructions: Boolean,
  val wrapAlteredItems: Int,
  val indentAlteredItems: Boolean,
  val alignAlteredItems: Boolean,
  val alterTableAlignTypes: Boolean,
  val alterTableAlignDefaults: Boolean,
  val alterTableAlignNullabilities: Boolean,
  val wrapConstraint: Boolean,
  val wrapKeyCheck: Boolean,
  val wrapReferences: Boolean,
  val wrapCascadeAndDeferrability: Boolean,
  val createSchemaIndentContent: Boolean,
  val createSchemaMinimumBlankLinesBetweenDeclarations: Int,
  val createSchemaMaximumBlankLinesBetweenDeclarations: Int,
  val viewsWrapAs: Boolean,
  val viewsWrapTheBeginningOfTheQuery: Boolean,
  val viewsIndentQuery: Boolean,
  val wrapFirstOption: Boolean,
  val wrapNextOption: Boolean,
  val indentOptions: Boolean,
  val alignOptions: Boolean,
  val wrapCommandEndingSemicolon: Int,
  val commandsFollowByBlankLines: Int,
  val wrapEveryStatement: Boolean,
  val keepBlankLinesInCode: Int,
  val declaredVariablesWrapSection: Boolean,
  val wrapVariables: Int,
  val declaredVariablesAlignTypes: Boolean,
  val declaredVariablesAlignAssignments: Boolean,
  val declaredVariablesAlignExpressions: Boolean,
  val routineArgumentsPlaceOpeningParenthesis: Int,
  val routineArgumentsPlaceElements: Int,
  val routineArgumentsPlaceClosingParenthesis: Int,
  val routineArgumentsWrapElements: Int,
  val routineArgumentsPlaceComma: Int,
  val routineArgumentsSpacesWithinParentheses: Boolean,
  val routineArgumentsAlignTypes: Boolean,
  val routineStatementWrapAs: Boolean,
  val routineStatementWrapOpeningDollarQuote: Boolean,
  val routineStatementWrapTheContentAfterOpeningDollarQuote: Boolean,
  val routineStatementWrapBeforeClosingDollarQuote: Boolean,
  val routineStatementWrapOptionsAfterClosingDollarQuote: Boolean,
  val wrapThen: Boolean,
  val wrapElse: Boolean,
  val ifThenWrapInnerCode: Boolean,
  val indentThenAndElse: Boolean,
  val indentEndIf: Boolean,
  val ifThenCollapseWhenShort: Boolean,
  val wrapLoop: Boolean,
  val indentLoop: Boolean,
  val indentEndLoop: Boolean,
  val loopCollapseWhenShort: Boolean,
  val cortegeAddSpaceBeforeOpeningParenthesis: Boolean,
  val cortegeSpaceWithinParenthesis: Boolean,
  val cortegePlaceCommaToBegin: Boolean,
  val cortegeSpaceBeforeComma: Boolean,
  val cortegeSpaceAfterComma: Boolean,
  val binaryExpressionUseSpacesAroundOperators: Int,
  val binaryExpressionAlignOperandsInBinaryExpressions: Boolean,
  val binaryExpressionSpaceWithinParenthesizedSubExpressions: Boolean,
  val functionCallSpaceWithinParentheses: Boolean,
  val functionCallSpaceBeforeComma: Boolean,
  val functionCallSpaceAfterComma: Boolean,
  val caseWrapWhen: Boolean,
  val caseIndentWhenIfWrapped: Boolean,
  val caseWrapThen: Boolean,
  val caseAlignThen: Boolean,
  val caseAlignElseUnderThenWhenThenAligned: Boolean,
  val caseAlignEnd: Int,
  val caseKeepNewLineAfterThenElse: Boolean,
  val caseCollapseShortClause: Boolean
) : IPrintable {

	//companion

	// Marshaller that reads and writes the formatting settings in a fixed order.
	companion object : IMarshaller<SqlQueryFormattingSettings> {
		/**
		 * Reports the Kotlin class this marshaller handles; read returns exactly that type and
		 * write accepts exactly that type.
		 */
		override val _type: KClass<SqlQueryFormattingSettings> = SqlQueryFormattingSettings::class

		/**
		 * The getter builds a new RdId on each access but always with the same constant, so the
		 * type keeps one identity as long as the number stays unchanged. Both ends of a connection
		 * need the same number to recognize values of this type.
		 */
		override val id: RdId get() = RdId(1176016073838551637L)

		/**
		 * Rebuilds a settings object by consuming values from the buffer's current position. No
		 * length or field names are read, so this relies on the buffer holding exactly what write
		 * produced, starting at this value. If the buffer ends early, the result is whatever
		 * readInt and readBool do on that input. A shifted layout gives values to the wrong
		 * options silently rather than failing. ctx is not used.
		 */
		override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlQueryFormattingSettings {
			// Kotlin evaluates constructor arguments left to right, so each read call fills the
			// parameter in the same position. For example, the first four readInt calls fill
			// alignTheFirstWordOfClause through collapseShortStatements, and the next three
			// readBool calls fill keepSectionElementsUnderSectionHeader, alignSectionElements and
			// alignLineCommentsAtRightOfElements, matching the first seven lines of write. A
			// readInt placed where the constructor expects a Boolean will not compile, but two
			// neighbouring options of the same type can be swapped with no error at all.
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
		 * Appends every option in constructor order, using writeInt for an Int and writeBool for a
		 * Boolean, with no separators or names. The serialized form is just these values back to
		 * back, so moving, adding or removing a line here changes the layout, and read must change
		 * in the same way. ctx is not used, and value is only read.
		 */
		override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlQueryFormattingSettings) {
			// The general clause layout options come first; read takes them as its first four Ints
			// followed by three Booleans.
			buffer.writeInt(value.alignTheFirstWordOfClause)
			buffer.writeInt(value.placeClauseElementsOn)
			buffer.writeInt(value.placeCommaCommon)
			buffer.writeInt(value.collapseShortStatements)
			buffer.writeBool(value.keepSectionElementsUnderSectionHeader)
			buffer.writeBool(value.alignSectionElements)
			buffer.writeBool(value.alignLineCommentsAtRightOfElements)
			// INSERT statement options: eight Ints and then four Booleans, which read takes as its
			// next run of readInt and readBool calls.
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
			// The three multi-row alignment numbers are written as plain Ints with no bounds
			// check, so a percentile of 150 or -1 is stored and read back unchanged.
			buffer.writeInt(value.alignMultiRowValuesPercentile)
			buffer.writeInt(value.alignMultiRowValuesMinimalIncreaseThreshold)
			buffer.writeInt(value.alignMultiRowValuesBreakThreshold)
			// UPDATE and WITH options alternate between runs of Ints and single Booleans, so for
			// the layout the type of each call matters as much as its position.
			buffer.writeInt(value.updateStatementPlaceElementsOn)
			buffer.writeInt(value.updateStatementWrapElements)
			buffer.writeInt(value.updateStatementPlaceComma)
			buffer.writeBool(value.alignEquals)
			buffer.writeInt(value.withClausePlaceElementsOn)
			buffer.writeInt(value.withClauseWrapElements)
			buffer.writeInt(value.withClausePlaceComma)
			buffer.writeBool(value.withClauseAlignAs)
			// SELECT options; keepItemsOnOneLineIfLessOrEqual sits between two Booleans and two
			// Ints, and read expects it in exactly that slot.
			buffer.writeInt(value.selectClausePlaceElementsOn)
			buffer.writeInt(value.selectClauseWrapElements)
			buffer.writeInt(value.selectClausePlaceComma)
			buffer.writeBool(value.newLineAfterAllDistinct)
			buffer.writeInt(value.keepItemsOnOneLineIfLessOrEqual)
			buffer.writeInt(value.selectClauseUseAs)
			buffer.writeBool(value.selectClauseAlignAs)
			buffer.writeBool(value.treatAsteriskAsRegular)
			// FROM clause and JOIN options, where Int runs and Boolean runs interleave once more.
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
			// WHERE and GROUP BY options: seven Ints in a row counting placeOnAndUsingUnder, then
			// alignAscDesc as a single Boolean.
			buffer.writeInt(value.whereClausePlaceElementsOn)
			buffer.writeInt(value.whereClauseWrapElements)
			buffer.writeInt(value.placeTopLevelAndOrUnder)
			buffer.writeInt(value.groupByClausePlaceElementsOn)
			buffer.writeInt(value.groupByClauseWrapElements)
			buffer.writeInt(value.groupByClausePlaceComma)
			buffer.writeBool(value.alignAscDesc)
			// Subquery options: four Ints followed by one Boolean.
			buffer.writeInt(value.subqueryPlaceOpeningParenthesis)
			buffer.writeInt(value.placeSubquery)
			buffer.writeInt(value.subqueryPlaceClosingParenthesis)
			buffer.writeInt(value.subquerySpaceAfterKeyword)
			buffer.writeBool(value.subquerySpacesWithinParentheses)
			// CREATE TABLE options come next, then the ALTER TABLE wrap settings; each Int wrap
			// setting is followed by its two Boolean indent and align flags.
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
			// This starts a run of nine Booleans for ALTER TABLE alignment and constraint
			// wrapping. Within a run of the same type, a swapped pair still reads without error,
			// so this order must be kept in step with read by hand.
			buffer.writeBool(value.alterTableAlignTypes)
			buffer.writeBool(value.alterTableAlignDefaults)
			buffer.writeBool(value.alterTableAlignNullabilities)
			buffer.writeBool(value.wrapConstraint)
			buffer.writeBool(value.wrapKeyCheck)
			buffer.writeBool(value.wrapReferences)
			buffer.writeBool(value.wrapCascadeAndDeferrability)
			buffer.writeBool(value.createSchemaIndentContent)
			// The minimum and maximum are written independently, and nothing here checks that the
			// minimum does not exceed the maximum, so values such as 3 and 1 pass through
			// unchanged.
			buffer.writeInt(value.createSchemaMinimumBlankLinesBetweenDeclarations)
			buffer.writeInt(value.createSchemaMaximumBlankLinesBetweenDeclarations)
			// View options and the general option-wrapping flags: seven Booleans in a row.
			buffer.writeBool(value.viewsWrapAs)
			buffer.writeBool(value.viewsWrapTheBeginningOfTheQuery)
			buffer.writeBool(value.viewsIndentQuery)
			buffer.writeBool(value.wrapFirstOption)
			buffer.writeBool(value.wrapNextOption)
			buffer.writeBool(value.indentOptions)
			buffer.writeBool(value.alignOptions)
			// Statement separation options; a single Boolean lies between the Ints, and read
			// mirrors that Int, Int, Boolean, Int pattern.
			buffer.writeInt(value.wrapCommandEndingSemicolon)
			buffer.writeInt(value.commandsFollowByBlankLines)
			buffer.writeBool(value.wrapEveryStatement)
			buffer.writeInt(value.keepBlankLinesInCode)
			// Declared-variable options: a Boolean, one Int for wrapVariables, then three
			// alignment Booleans.
			buffer.writeBool(value.declaredVariablesWrapSection)
			buffer.writeInt(value.wrapVariables)
			buffer.writeBool(value.declaredVariablesAlignTypes)
			buffer.writeBool(value.declaredVariablesAlignAssignments)
			buffer.writeBool(value.declaredVariablesAlignExpressions)
			// Routine argument options: five Ints and then two Booleans.
			buffer.writeInt(value.routineArgumentsPlaceOpeningParenthesis)
			buffer.writeInt(value.routineArgumentsPlaceElements)
			buffer.writeInt(value.routineArgumentsPlaceClosingParenthesis)
			buffer.writeInt(value.routineArgumentsWrapElements)
			buffer.writeInt(value.routineArgumentsPlaceComma)
			buffer.writeBool(value.routineArgumentsSpacesWithinParentheses)
			buffer.writeBool(value.routineArgumentsAlignTypes)
			// Routine body and dollar-quote wrapping options begin a long all-Boolean stretch that
			// continues through the IF, LOOP and cortege options.
			buffer.writeBool(value.routineStatementWrapAs)
			buffer.writeBool(value.routineStatementWrapOpeningDollarQuote)
			buffer.writeBool(value.routineStatementWrapTheContentAfterOpeningDollarQuote)
			buffer.writeBool(value.routineStatementWrapBeforeClosingDollarQuote)
			buffer.writeBool(value.routineStatementWrapOptionsAfterClosingDollarQuote)
			// IF and LOOP options are all Booleans, so only their position keeps them apart in the
			// buffer.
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
			// binaryExpressionUseSpacesAroundOperators is the one Int inside this Boolean stretch;
			// read has its readInt at the same place.
			buffer.writeInt(value.binaryExpressionUseSpacesAroundOperators)
			buffer.writeBool(value.binaryExpressionAlignOperandsInBinaryExpressions)
			buffer.writeBool(value.binaryExpressionSpaceWithinParenthesizedSubExpressions)
			// Function call spacing options: three Booleans.
			buffer.writeBool(value.functionCallSpaceWithinParentheses)
			buffer.writeBool(value.functionCallSpaceBeforeComma)
			buffer.writeBool(value.functionCallSpaceAfterComma)
			// CASE options; caseAlignEnd is the last Int in the layout, and Booleans come before
			// and after it.
			buffer.writeBool(value.caseWrapWhen)
			buffer.writeBool(value.caseIndentWhenIfWrapped)
			buffer.writeBool(value.caseWrapThen)
			buffer.writeBool(value.caseAlignThen)
			buffer.writeBool(value.caseAlignElseUnderThenWhenThenAligned)
			buffer.writeInt(value.caseAlignEnd)
			buffer.writeBool(value.caseKeepNewLineAfterThenElse)
			// This is the last value written and is taken by read's final readBool, so after read
			// the buffer stands just past this settings object, where the next value in the stream
			// begins.
			buffer.writeBool(value.caseCollapseShortClause)
		}

	}
}
