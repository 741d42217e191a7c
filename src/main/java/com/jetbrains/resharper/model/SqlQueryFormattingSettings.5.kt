/*
 * Holds one immutable set of SQL formatting options as a Kotlin data class and lets the rd
 * pretty-printing machinery print it through IPrintable. Values enter only through the primary
 * constructor, and every property is a val, so nothing in the class changes after construction.
 * The class reads the values back in two places: hashCode folds them into one Int in a fixed
 * order, and print writes a header, hands the body to printSettings inside an indented block, then
 * closes the parenthesis. equals, copy and the componentN functions come from the data class over
 * the constructor properties, while hashCode is written by hand, so it has to keep agreeing with
 * that generated equals whenever properties change.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter

/**
 * Every option is an Int or a Boolean, so instances compare by value and can act as map or set
 * keys without defensive copying; changing one option means making a new instance, for example
 * with copy. No Int option is checked against any range here, so negative or out-of-range codes
 * pass unchanged into equality, hashing and printing.
 */
data class SqlQueryFormattingSettings (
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
    val wrapThen: Boolean
) : IPrintable {
    //hash code trait
    override fun hashCode(): Int {
        // The accumulator starts at 0, and each step multiplies it by 31 before adding the next
        // property's hash, so both the values and their order shape the result; reordering these
        // lines changes every hash even when no value changes.
        var __r = 0
        // Int.hashCode() is the number itself, so the first step gives the first option's value.
        // Example: with alignTheFirstWordOfClause = 2, placeClauseElementsOn = 1 and
        // placeCommaCommon = 0, the accumulator goes 0 → 2 → 2*31+1 = 63 → 63*31+0 = 1953.
        __r = __r * 31 + alignTheFirstWordOfClause.hashCode()
        __r = __r * 31 + placeClauseElementsOn.hashCode()
        __r = __r * 31 + placeCommaCommon.hashCode()
        __r = __r * 31 + collapseShortStatements.hashCode()
        // On the JVM a Boolean hashes to 1231 for true and 1237 for false, so a flag never
        // contributes zero. Continuing the example, a true keepSectionElementsUnderSectionHeader
        // after 1953 gives 1953*31 + 1231 = 61774.
        __r = __r * 31 + keepSectionElementsUnderSectionHeader.hashCode()
        __r = __r * 31 + alignSectionElements.hashCode()
        __r = __r * 31 + alignLineCommentsAtRightOfElements.hashCode()
        __r = __r * 31 + placeIntoOnTheNewLine.hashCode()
        __r = __r * 31 + placeIntoClauseElementsOn.hashCode()
        __r = __r * 31 + placeValuesClauseElementsOn.hashCode()
        __r = __r * 31 + insertStatementPlaceOpeningParenthesis.hashCode()
        __r = __r * 31 + placeColumnsOrValues.hashCode()
        __r = __r * 31 + insertStatementPlaceClosingParenthesis.hashCode()
        __r = __r * 31 + wrapColumnsOrValues.hashCode()
        __r = __r * 31 + insertStatementPlaceComma.hashCode()
        __r = __r * 31 + insertStatementSpacesWithinParentheses.hashCode()
        __r = __r * 31 + collapseShortMultiRowValues.hashCode()
        __r = __r * 31 + alignMultiRowValues.hashCode()
        __r = __r * 31 + alignMultiRowValuesWithInsert.hashCode()
        // Threshold and percentile options are plain Ints, so a percentile of 90 adds exactly 90
        // at this step before later multiplications spread it.
        __r = __r * 31 + alignMultiRowValuesPercentile.hashCode()
        __r = __r * 31 + alignMultiRowValuesMinimalIncreaseThreshold.hashCode()
        __r = __r * 31 + alignMultiRowValuesBreakThreshold.hashCode()
        __r = __r * 31 + updateStatementPlaceElementsOn.hashCode()
        __r = __r * 31 + updateStatementWrapElements.hashCode()
        __r = __r * 31 + updateStatementPlaceComma.hashCode()
        __r = __r * 31 + alignEquals.hashCode()
        __r = __r * 31 + withClausePlaceElementsOn.hashCode()
        __r = __r * 31 + withClauseWrapElements.hashCode()
        __r = __r * 31 + withClausePlaceComma.hashCode()
        __r = __r * 31 + withClauseAlignAs.hashCode()
        __r = __r * 31 + selectClausePlaceElementsOn.hashCode()
        __r = __r * 31 + selectClauseWrapElements.hashCode()
        // After a few dozen multiplications by 31 the value leaves the Int range. Kotlin Int
        // arithmetic wraps in two's complement without throwing, so the running value, and the
        // returned hash, may be negative, which hashCode allows.
        __r = __r * 31 + selectClausePlaceComma.hashCode()
        __r = __r * 31 + newLineAfterAllDistinct.hashCode()
        __r = __r * 31 + keepItemsOnOneLineIfLessOrEqual.hashCode()
        __r = __r * 31 + selectClauseUseAs.hashCode()
        __r = __r * 31 + selectClauseAlignAs.hashCode()
        __r = __r * 31 + treatAsteriskAsRegular.hashCode()
        __r = __r * 31 + fromClausePlaceElementsOn.hashCode()
        __r = __r * 31 + fromClauseWrapElements.hashCode()
        __r = __r * 31 + fromClausePlaceComma.hashCode()
        __r = __r * 31 + wrapFirstJoin.hashCode()
        __r = __r * 31 + wrapNextJoin.hashCode()
        __r = __r * 31 + indentJoin.hashCode()
        __r = __r * 31 + placeJoinInJoinOnlyQueriesUnder.hashCode()
        __r = __r * 31 + alignJoinedTables.hashCode()
        __r = __r * 31 + alignTableAliases.hashCode()
        __r = __r * 31 + wrapOnAndUsing.hashCode()
        __r = __r * 31 + placeOnAndUsingUnder.hashCode()
        __r = __r * 31 + whereClausePlaceElementsOn.hashCode()
        __r = __r * 31 + whereClauseWrapElements.hashCode()
        __r = __r * 31 + placeTopLevelAndOrUnder.hashCode()
        __r = __r * 31 + groupByClausePlaceElementsOn.hashCode()
        __r = __r * 31 + groupByClauseWrapElements.hashCode()
        __r = __r * 31 + groupByClausePlaceComma.hashCode()
        __r = __r * 31 + alignAscDesc.hashCode()
        __r = __r * 31 + subqueryPlaceOpeningParenthesis.hashCode()
        __r = __r * 31 + placeSubquery.hashCode()
        __r = __r * 31 + subqueryPlaceClosingParenthesis.hashCode()
        __r = __r * 31 + subquerySpaceAfterKeyword.hashCode()
        __r = __r * 31 + subquerySpacesWithinParentheses.hashCode()
        __r = __r * 31 + createTablePlaceOpeningParenthesis.hashCode()
        __r = __r * 31 + createTablePlaceElements.hashCode()
        __r = __r * 31 + createTablePlaceClosingParenthesis.hashCode()
        __r = __r * 31 + createTableCollapseWhenShort.hashCode()
        __r = __r * 31 + wrapAlteringInstructions.hashCode()
        __r = __r * 31 + indentAlteringInstructions.hashCode()
        __r = __r * 31 + alignAlteringInstructions.hashCode()
        __r = __r * 31 + wrapAlteredItems.hashCode()
        __r = __r * 31 + indentAlteredItems.hashCode()
        __r = __r * 31 + alignAlteredItems.hashCode()
        __r = __r * 31 + alterTableAlignTypes.hashCode()
        __r = __r * 31 + alterTableAlignDefaults.hashCode()
        __r = __r * 31 + alterTableAlignNullabilities.hashCode()
        __r = __r * 31 + wrapConstraint.hashCode()
        __r = __r * 31 + wrapKeyCheck.hashCode()
        __r = __r * 31 + wrapReferences.hashCode()
        __r = __r * 31 + wrapCascadeAndDeferrability.hashCode()
        __r = __r * 31 + createSchemaIndentContent.hashCode()
        // The minimum and maximum blank-line counts are hashed as separate steps, so swapping them
        // changes the hash. At this point (1, 2) adds 1*31+2 = 33 while (2, 1) adds 2*31+1 = 63.
        // Nothing in this class enforces any relation between the two values.
        __r = __r * 31 + createSchemaMinimumBlankLinesBetweenDeclarations.hashCode()
        __r = __r * 31 + createSchemaMaximumBlankLinesBetweenDeclarations.hashCode()
        __r = __r * 31 + viewsWrapAs.hashCode()
        __r = __r * 31 + viewsWrapTheBeginningOfTheQuery.hashCode()
        __r = __r * 31 + viewsIndentQuery.hashCode()
        __r = __r * 31 + wrapFirstOption.hashCode()
        __r = __r * 31 + wrapNextOption.hashCode()
        __r = __r * 31 + indentOptions.hashCode()
        __r = __r * 31 + alignOptions.hashCode()
        __r = __r * 31 + wrapCommandEndingSemicolon.hashCode()
        __r = __r * 31 + commandsFollowByBlankLines.hashCode()
        __r = __r * 31 + wrapEveryStatement.hashCode()
        __r = __r * 31 + keepBlankLinesInCode.hashCode()
        __r = __r * 31 + declaredVariablesWrapSection.hashCode()
        __r = __r * 31 + wrapVariables.hashCode()
        __r = __r * 31 + declaredVariablesAlignTypes.hashCode()
        __r = __r * 31 + declaredVariablesAlignAssignments.hashCode()
        __r = __r * 31 + declaredVariablesAlignExpressions.hashCode()
        __r = __r * 31 + routineArgumentsPlaceOpeningParenthesis.hashCode()
        __r = __r * 31 + routineArgumentsPlaceElements.hashCode()
        __r = __r * 31 + routineArgumentsPlaceClosingParenthesis.hashCode()
        __r = __r * 31 + routineArgumentsWrapElements.hashCode()
        __r = __r * 31 + routineArgumentsPlaceComma.hashCode()
        __r = __r * 31 + routineArgumentsSpacesWithinParentheses.hashCode()
        __r = __r * 31 + routineArgumentsAlignTypes.hashCode()
        __r = __r * 31 + routineStatementWrapAs.hashCode()
        __r = __r * 31 + routineStatementWrapOpeningDollarQuote.hashCode()
        __r = __r * 31 + routineStatementWrapTheContentAfterOpeningDollarQuote.hashCode()
        __r = __r * 31 + routineStatementWrapBeforeClosingDollarQuote.hashCode()
        __r = __r * 31 + routineStatementWrapOptionsAfterClosingDollarQuote.hashCode()
        __r = __r * 31 + wrapThen.hashCode()
        __r = __r * 31 + wrapElse.hashCode()
        __r = __r * 31 + ifThenWrapInnerCode.hashCode()
        __r = __r * 31 + indentThenAndElse.hashCode()
        __r = __r * 31 + indentEndIf.hashCode()
        __r = __r * 31 + ifThenCollapseWhenShort.hashCode()
        __r = __r * 31 + wrapLoop.hashCode()
        __r = __r * 31 + indentLoop.hashCode()
        __r = __r * 31 + indentEndLoop.hashCode()
        __r = __r * 31 + loopCollapseWhenShort.hashCode()
        __r = __r * 31 + cortegeAddSpaceBeforeOpeningParenthesis.hashCode()
        __r = __r * 31 + cortegeSpaceWithinParenthesis.hashCode()
        __r = __r * 31 + cortegePlaceCommaToBegin.hashCode()
        __r = __r * 31 + cortegeSpaceBeforeComma.hashCode()
        __r = __r * 31 + cortegeSpaceAfterComma.hashCode()
        __r = __r * 31 + binaryExpressionUseSpacesAroundOperators.hashCode()
        __r = __r * 31 + binaryExpressionAlignOperandsInBinaryExpressions.hashCode()
        __r = __r * 31 + binaryExpressionSpaceWithinParenthesizedSubExpressions.hashCode()
        __r = __r * 31 + functionCallSpaceWithinParentheses.hashCode()
        __r = __r * 31 + functionCallSpaceBeforeComma.hashCode()
        __r = __r * 31 + functionCallSpaceAfterComma.hashCode()
        __r = __r * 31 + caseWrapWhen.hashCode()
        __r = __r * 31 + caseIndentWhenIfWrapped.hashCode()
        __r = __r * 31 + caseWrapThen.hashCode()
        __r = __r * 31 + caseAlignThen.hashCode()
        __r = __r * 31 + caseAlignElseUnderThenWhenThenAligned.hashCode()
        __r = __r * 31 + caseAlignEnd.hashCode()
        __r = __r * 31 + caseKeepNewLineAfterThenElse.hashCode()
        __r = __r * 31 + caseCollapseShortClause.hashCode()
        // The result depends only on property values read in this fixed sequence, with no identity
        // hash or other state involved, so instances whose hashed properties match return the same
        // number. Different settings can still collide, so hash-based collections use this value
        // only to narrow a lookup before equals decides.
        return __r
    }


    //pretty print
    override fun print(printer: PrettyPrinter) {
        // The output has the shape of a constructor call: the class name and an opening
        // parenthesis on their own line, the settings indented beneath, and a closing parenthesis.
        // println ends the header line so the indented body starts on a fresh line.
        printer.println("SqlQueryFormattingSettings (")
        // Output written inside this block is indented one level deeper than the header. Once the
        // block returns, the closing parenthesis goes out at the original indentation.
        printer.indent {
            // The body is not written inline here; it is left to printSettings, which gets the
            // settings object, the original printer and the receiver of the indent block. The
            // labeled this@SqlQueryFormattingSettings makes the first argument the settings
            // instance whatever receiver the block has, while the plain this is the block's own
            // receiver.
            printSettings(this@SqlQueryFormattingSettings, printer, this)
        }
        // print rather than println leaves the line open after the closing parenthesis, so a
        // caller that nests this object inside a larger printout can put a comma or further text
        // right after it.
        printer.print(")")
    }


}
