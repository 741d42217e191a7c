/*
 * Holds a fixed set of SQL formatting options, each stored once at construction and never changed,
 * since every property is a read-only val with no custom getter. All options arrive through one
 * long positional constructor. The first group become properties directly through val parameters,
 * and the rest are plain parameters that the class body copies into same-named properties in
 * declaration order. Boolean options are on/off switches, while Int options carry values whose
 * meaning is decided by the code that reads them, and the constructor validates none of them.
 * Reordering or inserting a parameter shifts values between same-typed options for any caller
 * passing them positionally, while a type mismatch becomes a compile error.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.util.string.IPrintable

// Formatting options for SQL clauses, statements, routines and expressions,
// exposed as read-only properties.
class SqlQueryFormattingSettings(
  val alignTheFirstWordOfClause: Int, // Common
  val placeClauseElementsOn: Int,
  val placeCommaCommon: Int,
  val collapseShortStatements: Int,

  val keepSectionElementsUnderSectionHeader: Boolean, // Section
  val alignSectionElements: Boolean,
  val alignLineCommentsAtRightOfElements: Boolean,

  val placeIntoOnTheNewLine: Int,// Insert Statement
  val placeIntoClauseElementsOn: Int,
  val placeValuesClauseElementsOn: Int,
  val insertStatementPlaceOpeningParenthesis: Int, // Columns in Into Clause
  val placeColumnsOrValues: Int,
  val insertStatementPlaceClosingParenthesis: Int,
  val wrapColumnsOrValues: Int,
  val insertStatementPlaceComma: Int,
  val insertStatementSpacesWithinParentheses: Boolean,

  val collapseShortMultiRowValues: Boolean, // Multi-row values
  val alignMultiRowValues: Boolean,
  val alignMultiRowValuesWithInsert: Boolean,
  val alignMultiRowValuesPercentile: Int,
  val alignMultiRowValuesMinimalIncreaseThreshold: Int,
  val alignMultiRowValuesBreakThreshold: Int,

  val updateStatementPlaceElementsOn: Int,// Update Statement
  val updateStatementWrapElements: Int,
  val updateStatementPlaceComma: Int,
  val alignEquals: Boolean,

  val withClausePlaceElementsOn: Int,// With Clause
  val withClauseWrapElements: Int,
  val withClausePlaceComma: Int,
  val withClauseAlignAs: Boolean,

  val selectClausePlaceElementsOn: Int,// Select Clause
  val selectClauseWrapElements: Int,
  val selectClausePlaceComma: Int,
  val newLineAfterAllDistinct: Boolean,
  val keepItemsOnOneLineIfLessOrEqual: Int,
  val selectClauseUseAs: Int,
  val selectClauseAlignAs: Boolean,
  val treatAsteriskAsRegular: Boolean,

  val fromClausePlaceElementsOn: Int,// From Clause
  val fromClauseWrapElements: Int,
  val fromClausePlaceComma: Int,

  val wrapFirstJoin: Boolean,// Join
  val wrapNextJoin: Boolean,
  val indentJoin: Boolean,
  val placeJoinInJoinOnlyQueriesUnder: Int,
  val alignJoinedTables: Boolean,
  val alignTableAliases: Boolean,

  val wrapOnAndUsing: Boolean,// On or Using
  val placeOnAndUsingUnder: Int,

  val whereClausePlaceElementsOn: Int,// Where Clause
  val whereClauseWrapElements: Int,
  val placeTopLevelAndOrUnder: Int,

  val groupByClausePlaceElementsOn: Int,// Group By Clause
  val groupByClauseWrapElements: Int,
  val groupByClausePlaceComma: Int,
  val alignAscDesc: Boolean,

  val subqueryPlaceOpeningParenthesis: Int,// Subquery
  val placeSubquery: Int,
  val subqueryPlaceClosingParenthesis: Int,
  val subquerySpaceAfterKeyword: Int,
  val subquerySpacesWithinParentheses: Boolean,

  val createTablePlaceOpeningParenthesis: Int,// Create Table Statement
  val createTablePlaceElements: Int,
  val createTablePlaceClosingParenthesis: Int,
  val createTableCollapseWhenShort: Boolean,

  val wrapAlteringInstructions: Int,// Alter Table Statement
  val indentAlteringInstructions: Boolean,
  val alignAlteringInstructions: Boolean,
  val wrapAlteredItems: Int,
  val indentAlteredItems: Boolean,
  val alignAlteredItems: Boolean,
  val alterTableAlignTypes: Boolean,
  val alterTableAlignDefaults: Boolean,
  val alterTableAlignNullabilities: Boolean,

  val wrapConstraint: Boolean,// Common Declaration statements
  val wrapKeyCheck: Boolean,
  val wrapReferences: Boolean,
  val wrapCascadeAndDeferrability: Boolean,
  val createSchemaIndentContent: Boolean,
  val createSchemaMinimumBlankLinesBetweenDeclarations: Int,
  val createSchemaMaximumBlankLinesBetweenDeclarations: Int,
  val viewsWrapAs: Boolean,
  val viewsWrapTheBeginningOfTheQuery: Boolean,
  val viewsIndentQuery: Boolean,

  val wrapFirstOption: Boolean,// Options after create and alter statements
  val wrapNextOption:  Boolean,
  val indentOptions: Boolean,
  val alignOptions: Boolean,

  val wrapCommandEndingSemicolon: Int,// Separate commands
  val commandsFollowByBlankLines: Int,
  val wrapEveryStatement: Boolean,
  val keepBlankLinesInCode: Int,
  val declaredVariablesWrapSection: Boolean,

  val wrapVariables: Int,// Declared Variables
  val declaredVariablesAlignTypes: Boolean,
  val declaredVariablesAlignAssignments: Boolean,
  val declaredVariablesAlignExpressions: Boolean,

  val routineArgumentsPlaceOpeningParenthesis: Int,// Routine Arguments
  val routineArgumentsPlaceElements: Int,
  val routineArgumentsPlaceClosingParenthesis: Int,
  val routineArgumentsWrapElements: Int,
  val routineArgumentsPlaceComma: Int,
  val routineArgumentsSpacesWithinParentheses: Boolean,
  val routineArgumentsAlignTypes: Boolean,

  val routineStatementWrapAs: Boolean,// Routine Statements

  val wrapThen: Boolean,

  // Initial values for the properties declared in the class body
  routineStatementWrapOpeningDollarQuote: Boolean,
  routineStatementWrapTheContentAfterOpeningDollarQuote: Boolean,
  routineStatementWrapBeforeClosingDollarQuote: Boolean,
  routineStatementWrapOptionsAfterClosingDollarQuote: Boolean,
  wrapElse: Boolean,
  ifThenWrapInnerCode: Boolean,
  indentThenAndElse: Boolean,
  indentEndIf: Boolean,
  ifThenCollapseWhenShort: Boolean,
  wrapLoop: Boolean,
  indentLoop: Boolean,
  indentEndLoop: Boolean,
  loopCollapseWhenShort: Boolean,
  cortegeAddSpaceBeforeOpeningParenthesis: Boolean,
  cortegeSpaceWithinParenthesis: Boolean,
  cortegePlaceCommaToBegin: Boolean,
  cortegeSpaceBeforeComma: Boolean,
  cortegeSpaceAfterComma: Boolean,
  binaryExpressionUseSpacesAroundOperators: Int,
  binaryExpressionAlignOperandsInBinaryExpressions: Boolean,
  binaryExpressionSpaceWithinParenthesizedSubExpressions: Boolean,
  functionCallSpaceWithinParentheses: Boolean,
  functionCallSpaceBeforeComma: Boolean,
  functionCallSpaceAfterComma: Boolean,
  caseWrapWhen: Boolean,
  caseIndentWhenIfWrapped: Boolean,
  caseWrapThen: Boolean,
  caseAlignThen: Boolean,
  caseAlignElseUnderThenWhenThenAligned: Boolean,
  caseAlignEnd: Int,
  caseKeepNewLineAfterThenElse: Boolean,
  caseCollapseShortClause: Boolean
) : IPrintable {

  // Routine statement
  val routineStatementWrapOpeningDollarQuote: Boolean = routineStatementWrapOpeningDollarQuote

  // In each of these initializers the right-hand name resolves to the constructor parameter, not
  // to the property being declared, so the passed value is copied rather than the field reading
  // itself.
  val routineStatementWrapTheContentAfterOpeningDollarQuote: Boolean = routineStatementWrapTheContentAfterOpeningDollarQuote

  // Like the other dollar-quote options, this flag is stored independently of
  // routineStatementWrapAs; no combination of these flags is rejected or adjusted here.
  val routineStatementWrapBeforeClosingDollarQuote: Boolean = routineStatementWrapBeforeClosingDollarQuote

  // Initializers run top to bottom, but none reads another property, so reordering these body
  // declarations does not change any stored value.
  val routineStatementWrapOptionsAfterClosingDollarQuote: Boolean = routineStatementWrapOptionsAfterClosingDollarQuote

  // If
  val wrapElse: Boolean = wrapElse

  val ifThenWrapInnerCode: Boolean = ifThenWrapInnerCode

  // This and indentEndIf are separate flags, so any of the four true/false combinations can be
  // expressed.
  val indentThenAndElse: Boolean = indentThenAndElse

  val indentEndIf: Boolean = indentEndIf

  // Unlike keepItemsOnOneLineIfLessOrEqual, this collapse flag comes with no limit of its own; the
  // class stores nothing that defines how short is short.
  val ifThenCollapseWhenShort: Boolean = ifThenCollapseWhenShort

  // Loop
  val wrapLoop: Boolean = wrapLoop

  val indentLoop: Boolean = indentLoop

  val indentEndLoop: Boolean = indentEndLoop

  // As with the IF block, collapsing a loop is a plain switch with no stored length threshold.
  val loopCollapseWhenShort: Boolean = loopCollapseWhenShort

  // Cortege
  val cortegeAddSpaceBeforeOpeningParenthesis: Boolean = cortegeAddSpaceBeforeOpeningParenthesis

  val cortegeSpaceWithinParenthesis: Boolean = cortegeSpaceWithinParenthesis

  // The cortege comma flags around this one are independent, so spacing before and after a comma
  // can be set separately from which side of a line break the comma goes on.
  val cortegePlaceCommaToBegin: Boolean = cortegePlaceCommaToBegin

  val cortegeSpaceBeforeComma: Boolean = cortegeSpaceBeforeComma

  val cortegeSpaceAfterComma: Boolean = cortegeSpaceAfterComma

  // Binary Expression
  val binaryExpressionUseSpacesAroundOperators: Int =
    binaryExpressionUseSpacesAroundOperators

  // binaryExpressionUseSpacesAroundOperators above is an Int rather than a Boolean, so it can hold
  // more than two modes; its allowed values are not checked here.
  val binaryExpressionAlignOperandsInBinaryExpressions: Boolean =
    binaryExpressionAlignOperandsInBinaryExpressions

  val binaryExpressionSpaceWithinParenthesizedSubExpressions: Boolean =
    binaryExpressionSpaceWithinParenthesizedSubExpressions

  // Function Call
  val functionCallSpaceWithinParentheses: Boolean = functionCallSpaceWithinParentheses

  // Function-call spacing is kept apart from the cortege and routine-argument spacing flags, so
  // parenthesised lists in calls can be configured differently from tuples and routine signatures.
  val functionCallSpaceBeforeComma: Boolean = functionCallSpaceBeforeComma

  val functionCallSpaceAfterComma: Boolean = functionCallSpaceAfterComma

  // Case Expression
  val caseWrapWhen: Boolean = caseWrapWhen

  // Stored independently of caseWrapWhen; the class does not combine the two, so this value is
  // kept as given even when caseWrapWhen is false.
  val caseIndentWhenIfWrapped: Boolean = caseIndentWhenIfWrapped

  val caseWrapThen: Boolean = caseWrapThen

  val caseAlignThen: Boolean = caseAlignThen

  // A true value here with caseAlignThen false is accepted unchanged; no dependency between the
  // two flags is enforced.
  val caseAlignElseUnderThenWhenThenAligned: Boolean = caseAlignElseUnderThenWhenThenAligned

  // An Int rather than a Boolean, so more than two alignment choices fit; any Int is stored as
  // passed.
  val caseAlignEnd: Int = caseAlignEnd

  val caseKeepNewLineAfterThenElse: Boolean = caseKeepNewLineAfterThenElse

  // Last property initialised; together with the val parameters it makes up the whole state, as
  // the class body declares no other fields or methods.
  val caseCollapseShortClause: Boolean = caseCollapseShortClause

}
