/*
 * Holds one fixed snapshot of SQL formatting options, with placement and count choices stored as
 * Int values and on/off switches as Boolean values, and gives it value-based equality. Every value
 * arrives through the constructor as a private val, so an instance never changes after it is
 * built, and in the shown code only equals reads the fields. Equality short-circuits: the checks
 * run in a fixed order and stop at the first setting that differs. The class also implements the
 * rd IPrintable interface, which lets the instance be printed.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.util.string.IPrintable

/**
 * The constructor takes every setting as an argument and has no default values, so a caller must
 * supply each one in order. Because several neighbouring parameters share the type Int or Boolean,
 * swapping two of them still compiles but produces different settings. The Int parameters are kept
 * as raw numbers and never range-checked here, so any Int value is accepted.
 */
class SqlQueryFormattingSettings(private val alignTheFirstWordOfClause: Int, private val placeClauseElementsOn: Int, private val placeCommaCommon: Int, private val collapseShortStatements: Int, private val keepSectionElementsUnderSectionHeader: Boolean, private val alignSectionElements: Boolean, private val alignLineCommentsAtRightOfElements: Boolean, private val placeIntoOnTheNewLine: Int, private val placeIntoClauseElementsOn: Int, private val placeValuesClauseElementsOn: Int, private val insertStatementPlaceOpeningParenthesis: Int, private val placeColumnsOrValues: Int, private val insertStatementPlaceClosingParenthesis: Int, private val wrapColumnsOrValues: Int, private val insertStatementPlaceComma: Int, private val insertStatementSpacesWithinParentheses: Boolean, private val collapseShortMultiRowValues: Boolean, private val alignMultiRowValues: Boolean, private val alignMultiRowValuesWithInsert: Boolean, private val alignMultiRowValuesPercentile: Int, private val alignMultiRowValuesMinimalIncreaseThreshold: Int, private val alignMultiRowValuesBreakThreshold: Int, private val updateStatementPlaceElementsOn: Int, private val updateStatementWrapElements: Int, private val updateStatementPlaceComma: Int, private val alignEquals: Boolean, private val withClausePlaceElementsOn: Int, private val withClauseWrapElements: Int, private val withClausePlaceComma: Int, private val withClauseAlignAs: Boolean, private val selectClausePlaceElementsOn: Int, private val selectClauseWrapElements: Int, private val selectClausePlaceComma: Int, private val newLineAfterAllDistinct: Boolean, private val keepItemsOnOneLineIfLessOrEqual: Int, private val selectClauseUseAs: Int, private val selectClauseAlignAs: Boolean, private val treatAsteriskAsRegular: Boolean, private val fromClausePlaceElementsOn: Int, private val fromClauseWrapElements: Int, private val fromClausePlaceComma: Int, private val wrapFirstJoin: Boolean, private val wrapNextJoin: Boolean, private val indentJoin: Boolean, private val placeJoinInJoinOnlyQueriesUnder: Int, private val alignJoinedTables: Boolean, private val alignTableAliases: Boolean, private val wrapOnAndUsing: Boolean, private val placeOnAndUsingUnder: Int, private val whereClausePlaceElementsOn: Int, private val whereClauseWrapElements: Int, private val placeTopLevelAndOrUnder: Int, private val groupByClausePlaceElementsOn: Int, private val groupByClauseWrapElements: Int, private val groupByClausePlaceComma: Int, private val alignAscDesc: Boolean, private val subqueryPlaceOpeningParenthesis: Int, private val placeSubquery: Int, private val subqueryPlaceClosingParenthesis: Int, private val subquerySpaceAfterKeyword: Int, private val subquerySpacesWithinParentheses: Boolean, private val createTablePlaceOpeningParenthesis: Int, private val createTablePlaceElements: Int, private val createTablePlaceClosingParenthesis: Int, private val createTableCollapseWhenShort: Boolean, private val wrapAlteringInstructions: Int, private val indentAlteringInstructions: Boolean, private val alignAlteringInstructions: Boolean, private val wrapAlteredItems: Int, private val indentAlteredItems: Boolean, private val alignAlteredItems: Boolean, private val alterTableAlignTypes: Boolean, private val alterTableAlignDefaults: Boolean, private val alterTableAlignNullabilities: Boolean, private val wrapConstraint: Boolean, private val wrapKeyCheck: Boolean, private val wrapReferences: Boolean, private val wrapCascadeAndDeferrability: Boolean, private val createSchemaIndentContent: Boolean, private val createSchemaMinimumBlankLinesBetweenDeclarations: Int, private val createSchemaMaximumBlankLinesBetweenDeclarations: Int, private val viewsWrapAs: Boolean, private val viewsWrapTheBeginningOfTheQuery: Boolean, private val viewsIndentQuery: Boolean, private val wrapFirstOption: Boolean, private val wrapNextOption: Boolean, private val indentOptions: Boolean, private val alignOptions: Boolean, private val wrapCommandEndingSemicolon: Int, private val commandsFollowByBlankLines: Int, private val wrapEveryStatement: Boolean, private val keepBlankLinesInCode: Int, private val declaredVariablesWrapSection: Boolean, private val wrapVariables: Int, private val declaredVariablesAlignTypes: Boolean, private val declaredVariablesAlignAssignments: Boolean, private val declaredVariablesAlignExpressions: Boolean, private val routineArgumentsPlaceOpeningParenthesis: Int, private val routineArgumentsPlaceElements: Int, private val routineArgumentsPlaceClosingParenthesis: Int, private val routineArgumentsWrapElements: Int, private val routineArgumentsPlaceComma: Int, private val routineArgumentsSpacesWithinParentheses: Boolean, private val routineArgumentsAlignTypes: Boolean, private val routineStatementWrapAs: Boolean, private val wrapThen: Boolean) : IPrintable {
    // Returns true only when other is the same object, or an instance of exactly this class whose
    // compared settings are all equal. Any null, foreign or subclass argument returns false.
    public override fun equals(other: Any?): Boolean {
    // Identity shortcut: comparing an instance with itself returns true at once, without walking
    // the long chain of setting checks below.
    if (this === other) return true
    // Compares runtime classes instead of using `is`, so an instance of a subclass never equals an
    // instance of this class, and the result stays the same when the two sides are swapped. A null
    // argument returns false here, before any field is read.
    if (other == null || other.javaClass != javaClass) return false

    // After the class check this cast cannot fail. It smart-casts other so the private fields of
    // the other instance can be read in the checks below.
    other as SqlQueryFormattingSettings

    // From here on, each differing setting returns false immediately. For example, two instances
    // that differ only in wrapThen pass every earlier check and return false only at that
    // comparison, so the cost depends on where the first difference sits.
    if (this.alignTheFirstWordOfClause != other.alignTheFirstWordOfClause) return false
    if (this.placeClauseElementsOn != other.placeClauseElementsOn) return false
    if (this.placeCommaCommon != other.placeCommaCommon) return false
    if (this.collapseShortStatements != other.collapseShortStatements) return false
    // Boolean settings are compared with != just like the Int ones, so true against false is
    // enough to make the two instances unequal.
    if (this.keepSectionElementsUnderSectionHeader != other.keepSectionElementsUnderSectionHeader) return false
    if (this.alignSectionElements != other.alignSectionElements) return false
    if (this.alignLineCommentsAtRightOfElements != other.alignLineCommentsAtRightOfElements) return false
    // The INSERT-related settings are compared as raw numbers. Two codes that a consumer might
    // treat as meaning the same thing still make the instances unequal if their numbers differ.
    if (this.placeIntoOnTheNewLine != other.placeIntoOnTheNewLine) return false
    if (this.placeIntoClauseElementsOn != other.placeIntoClauseElementsOn) return false
    if (this.placeValuesClauseElementsOn != other.placeValuesClauseElementsOn) return false
    if (this.insertStatementPlaceOpeningParenthesis != other.insertStatementPlaceOpeningParenthesis) return false
    if (this.placeColumnsOrValues != other.placeColumnsOrValues) return false
    if (this.insertStatementPlaceClosingParenthesis != other.insertStatementPlaceClosingParenthesis) return false
    if (this.wrapColumnsOrValues != other.wrapColumnsOrValues) return false
    if (this.insertStatementPlaceComma != other.insertStatementPlaceComma) return false
    if (this.insertStatementSpacesWithinParentheses != other.insertStatementSpacesWithinParentheses) return false
    if (this.collapseShortMultiRowValues != other.collapseShortMultiRowValues) return false
    if (this.alignMultiRowValues != other.alignMultiRowValues) return false
    if (this.alignMultiRowValuesWithInsert != other.alignMultiRowValuesWithInsert) return false
    // These three multi-row VALUES numbers are compared exactly, with no tolerance. A percentile
    // of 80 against 81, for example, makes the two instances unequal.
    if (this.alignMultiRowValuesPercentile != other.alignMultiRowValuesPercentile) return false
    if (this.alignMultiRowValuesMinimalIncreaseThreshold != other.alignMultiRowValuesMinimalIncreaseThreshold) return false
    if (this.alignMultiRowValuesBreakThreshold != other.alignMultiRowValuesBreakThreshold) return false
    // The UPDATE, WITH and SELECT groups follow the same pattern: placement Int values, wrap Int
    // values, comma placement, then Boolean alignment switches.
    if (this.updateStatementPlaceElementsOn != other.updateStatementPlaceElementsOn) return false
    if (this.updateStatementWrapElements != other.updateStatementWrapElements) return false
    if (this.updateStatementPlaceComma != other.updateStatementPlaceComma) return false
    if (this.alignEquals != other.alignEquals) return false
    if (this.withClausePlaceElementsOn != other.withClausePlaceElementsOn) return false
    if (this.withClauseWrapElements != other.withClauseWrapElements) return false
    if (this.withClausePlaceComma != other.withClausePlaceComma) return false
    if (this.withClauseAlignAs != other.withClauseAlignAs) return false
    if (this.selectClausePlaceElementsOn != other.selectClausePlaceElementsOn) return false
    if (this.selectClauseWrapElements != other.selectClauseWrapElements) return false
    if (this.selectClausePlaceComma != other.selectClausePlaceComma) return false
    if (this.newLineAfterAllDistinct != other.newLineAfterAllDistinct) return false
    // keepItemsOnOneLineIfLessOrEqual is an Int threshold, and any numeric difference counts,
    // including 0 against a negative value.
    if (this.keepItemsOnOneLineIfLessOrEqual != other.keepItemsOnOneLineIfLessOrEqual) return false
    if (this.selectClauseUseAs != other.selectClauseUseAs) return false
    if (this.selectClauseAlignAs != other.selectClauseAlignAs) return false
    if (this.treatAsteriskAsRegular != other.treatAsteriskAsRegular) return false
    // FROM and JOIN options mix Int placement codes with several Boolean wrap and align switches.
    // Each one is checked on its own.
    if (this.fromClausePlaceElementsOn != other.fromClausePlaceElementsOn) return false
    if (this.fromClauseWrapElements != other.fromClauseWrapElements) return false
    if (this.fromClausePlaceComma != other.fromClausePlaceComma) return false
    if (this.wrapFirstJoin != other.wrapFirstJoin) return false
    if (this.wrapNextJoin != other.wrapNextJoin) return false
    if (this.indentJoin != other.indentJoin) return false
    if (this.placeJoinInJoinOnlyQueriesUnder != other.placeJoinInJoinOnlyQueriesUnder) return false
    if (this.alignJoinedTables != other.alignJoinedTables) return false
    if (this.alignTableAliases != other.alignTableAliases) return false
    if (this.wrapOnAndUsing != other.wrapOnAndUsing) return false
    if (this.placeOnAndUsingUnder != other.placeOnAndUsingUnder) return false
    // The WHERE and GROUP BY checks follow, and GROUP BY ends with the alignAscDesc switch.
    if (this.whereClausePlaceElementsOn != other.whereClausePlaceElementsOn) return false
    if (this.whereClauseWrapElements != other.whereClauseWrapElements) return false
    if (this.placeTopLevelAndOrUnder != other.placeTopLevelAndOrUnder) return false
    if (this.groupByClausePlaceElementsOn != other.groupByClausePlaceElementsOn) return false
    if (this.groupByClauseWrapElements != other.groupByClauseWrapElements) return false
    if (this.groupByClausePlaceComma != other.groupByClausePlaceComma) return false
    if (this.alignAscDesc != other.alignAscDesc) return false
    // The subquery options include subquerySpaceAfterKeyword, which is an Int rather than a
    // Boolean, so it is compared numerically like the placement codes.
    if (this.subqueryPlaceOpeningParenthesis != other.subqueryPlaceOpeningParenthesis) return false
    if (this.placeSubquery != other.placeSubquery) return false
    if (this.subqueryPlaceClosingParenthesis != other.subqueryPlaceClosingParenthesis) return false
    if (this.subquerySpaceAfterKeyword != other.subquerySpaceAfterKeyword) return false
    if (this.subquerySpacesWithinParentheses != other.subquerySpacesWithinParentheses) return false
    // The CREATE TABLE and ALTER TABLE groups follow. The wrap settings for altering instructions
    // and altered items are Int values, while their indent and align companions are Boolean.
    if (this.createTablePlaceOpeningParenthesis != other.createTablePlaceOpeningParenthesis) return false
    if (this.createTablePlaceElements != other.createTablePlaceElements) return false
    if (this.createTablePlaceClosingParenthesis != other.createTablePlaceClosingParenthesis) return false
    if (this.createTableCollapseWhenShort != other.createTableCollapseWhenShort) return false
    if (this.wrapAlteringInstructions != other.wrapAlteringInstructions) return false
    if (this.indentAlteringInstructions != other.indentAlteringInstructions) return false
    if (this.alignAlteringInstructions != other.alignAlteringInstructions) return false
    if (this.wrapAlteredItems != other.wrapAlteredItems) return false
    if (this.indentAlteredItems != other.indentAlteredItems) return false
    if (this.alignAlteredItems != other.alignAlteredItems) return false
    if (this.alterTableAlignTypes != other.alterTableAlignTypes) return false
    if (this.alterTableAlignDefaults != other.alterTableAlignDefaults) return false
    if (this.alterTableAlignNullabilities != other.alterTableAlignNullabilities) return false
    // The constraint wrapping switches are four independent Boolean values. Any one differing is
    // enough to end the comparison.
    if (this.wrapConstraint != other.wrapConstraint) return false
    if (this.wrapKeyCheck != other.wrapKeyCheck) return false
    if (this.wrapReferences != other.wrapReferences) return false
    if (this.wrapCascadeAndDeferrability != other.wrapCascadeAndDeferrability) return false
    if (this.createSchemaIndentContent != other.createSchemaIndentContent) return false
    // The minimum and maximum blank-line counts are compared separately. Equality does not depend
    // on whether the minimum is at or below the maximum.
    if (this.createSchemaMinimumBlankLinesBetweenDeclarations != other.createSchemaMinimumBlankLinesBetweenDeclarations) return false
    if (this.createSchemaMaximumBlankLinesBetweenDeclarations != other.createSchemaMaximumBlankLinesBetweenDeclarations) return false
    // The view and option wrapping checks are Boolean-only comparisons.
    if (this.viewsWrapAs != other.viewsWrapAs) return false
    if (this.viewsWrapTheBeginningOfTheQuery != other.viewsWrapTheBeginningOfTheQuery) return false
    if (this.viewsIndentQuery != other.viewsIndentQuery) return false
    if (this.wrapFirstOption != other.wrapFirstOption) return false
    if (this.wrapNextOption != other.wrapNextOption) return false
    if (this.indentOptions != other.indentOptions) return false
    if (this.alignOptions != other.alignOptions) return false
    // The statement-ending and blank-line settings are Int values. wrapEveryStatement, between
    // them, is a Boolean.
    if (this.wrapCommandEndingSemicolon != other.wrapCommandEndingSemicolon) return false
    if (this.commandsFollowByBlankLines != other.commandsFollowByBlankLines) return false
    if (this.wrapEveryStatement != other.wrapEveryStatement) return false
    if (this.keepBlankLinesInCode != other.keepBlankLinesInCode) return false
    // The declared-variable group starts here. wrapVariables is an Int, and the other four in this
    // group are Boolean switches.
    if (this.declaredVariablesWrapSection != other.declaredVariablesWrapSection) return false
    if (this.wrapVariables != other.wrapVariables) return false
    if (this.declaredVariablesAlignTypes != other.declaredVariablesAlignTypes) return false
    if (this.declaredVariablesAlignAssignments != other.declaredVariablesAlignAssignments) return false
    if (this.declaredVariablesAlignExpressions != other.declaredVariablesAlignExpressions) return false
    // The routine argument settings mirror the INSERT parenthesis group: opening, elements,
    // closing, wrap and comma as Int values, followed by the Boolean spacing and type alignment
    // switches.
    if (this.routineArgumentsPlaceOpeningParenthesis != other.routineArgumentsPlaceOpeningParenthesis) return false
    if (this.routineArgumentsPlaceElements != other.routineArgumentsPlaceElements) return false
    if (this.routineArgumentsPlaceClosingParenthesis != other.routineArgumentsPlaceClosingParenthesis) return false
    if (this.routineArgumentsWrapElements != other.routineArgumentsWrapElements) return false
    if (this.routineArgumentsPlaceComma != other.routineArgumentsPlaceComma) return false
    if (this.routineArgumentsSpacesWithinParentheses != other.routineArgumentsSpacesWithinParentheses) return false
    if (this.routineArgumentsAlignTypes != other.routineArgumentsAlignTypes) return false
    if (this.routineStatementWrapAs != other.routineStatementWrapAs) return false
    // The dollar-quote wrapping settings of the routine statement are checked next, one at a time,
    // in the same early-return style.
    if (this.routineStatementWrapOpeningDollarQuote != other.routineStatementWrapOpeningDollarQuote) return false
    if (this.routineStatementWrapTheContentAfterOpeningDollarQuote != other.routineStatementWrapTheContentAfterOpeningDollarQuote) return false
    if (this.routineStatementWrapBeforeClosingDollarQuote != other.routineStatementWrapBeforeClosingDollarQuote) return false
    if (this.routineStatementWrapOptionsAfterClosingDollarQuote != other.routineStatementWrapOptionsAfterClosingDollarQuote) return false
    // The IF/THEN/ELSE block settings begin with wrapThen and continue through the collapse
    // switch. Each one returns false on the first mismatch.
    if (this.wrapThen != other.wrapThen) return false
    if (this.wrapElse != other.wrapElse) return false
    if (this.ifThenWrapInnerCode != other.ifThenWrapInnerCode) return false
    if (this.indentThenAndElse != other.indentThenAndElse) return false
    if (this.indentEndIf != other.indentEndIf) return false
    if (this.ifThenCollapseWhenShort != other.ifThenCollapseWhenShort) return false
    // The loop settings cover the wrap, indent and collapse choices for loop bodies and their end
    // markers.
    if (this.wrapLoop != other.wrapLoop) return false
    if (this.indentLoop != other.indentLoop) return false
    if (this.indentEndLoop != other.indentEndLoop) return false
    if (this.loopCollapseWhenShort != other.loopCollapseWhenShort) return false
    // The cortege spacing and comma placement settings are compared here.
    if (this.cortegeAddSpaceBeforeOpeningParenthesis != other.cortegeAddSpaceBeforeOpeningParenthesis) return false
    if (this.cortegeSpaceWithinParenthesis != other.cortegeSpaceWithinParenthesis) return false
    if (this.cortegePlaceCommaToBegin != other.cortegePlaceCommaToBegin) return false
    if (this.cortegeSpaceBeforeComma != other.cortegeSpaceBeforeComma) return false
    if (this.cortegeSpaceAfterComma != other.cortegeSpaceAfterComma) return false
    // The binary expression settings control spacing around operators, operand alignment and
    // spacing inside parenthesised sub-expressions.
    if (this.binaryExpressionUseSpacesAroundOperators != other.binaryExpressionUseSpacesAroundOperators) return false
    if (this.binaryExpressionAlignOperandsInBinaryExpressions != other.binaryExpressionAlignOperandsInBinaryExpressions) return false
    if (this.binaryExpressionSpaceWithinParenthesizedSubExpressions != other.binaryExpressionSpaceWithinParenthesizedSubExpressions) return false
    // The function call spacing settings cover the parentheses and each side of the comma.
    if (this.functionCallSpaceWithinParentheses != other.functionCallSpaceWithinParentheses) return false
    if (this.functionCallSpaceBeforeComma != other.functionCallSpaceBeforeComma) return false
    if (this.functionCallSpaceAfterComma != other.functionCallSpaceAfterComma) return false
    // The CASE expression settings are the last group. A difference in caseCollapseShortClause is
    // found only after every earlier check has passed.
    if (this.caseWrapWhen != other.caseWrapWhen) return false
    if (this.caseIndentWhenIfWrapped != other.caseIndentWhenIfWrapped) return false
    if (this.caseWrapThen != other.caseWrapThen) return false
    if (this.caseAlignThen != other.caseAlignThen) return false
    if (this.caseAlignElseUnderThenWhenThenAligned != other.caseAlignElseUnderThenWhenThenAligned) return false
    if (this.caseAlignEnd != other.caseAlignEnd) return false
    if (this.caseKeepNewLineAfterThenElse != other.caseKeepNewLineAfterThenElse) return false
    if (this.caseCollapseShortClause != other.caseCollapseShortClause) return false

    // This is reached only when no check above found a difference, so the two instances count as
    // equal.
    return true
}

}
