/*
 * Holds a fixed set of SQL formatting options and writes them out as labeled text, one option per
 * line. Every option arrives through the constructor as a private read-only Int or Boolean
 * property, so an instance cannot change after it is built. printSettings walks the options in a
 * fixed order. It writes each label and line break through one PrettyPrinter and each value
 * through another. The result depends only on the instance passed in and the two printers, because
 * the class keeps no other state.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print

/**
 * Immutable container of formatting options; the properties have no getters, and within this class
 * they are read only by printSettings. Ints and Booleans are printed as given, with no range
 * check, so a maintainer adding an option must add a constructor parameter and a matching
 * label-value-newline triple in printSettings. Otherwise it is stored but never printed.
 */
class SqlQueryFormattingSettings (private val alignTheFirstWordOfClause: Int,
                                  private val placeClauseElementsOn: Int,
                                  private val placeCommaCommon: Int,
                                  private val collapseShortStatements: Int,
                                  private val keepSectionElementsUnderSectionHeader: Boolean,
                                  private val alignSectionElements: Boolean,
                                  private val alignLineCommentsAtRightOfElements: Boolean,
                                  private val placeIntoOnTheNewLine: Int,
                                  private val placeIntoClauseElementsOn: Int,
                                  private val placeValuesClauseElementsOn: Int,
                                  private val insertStatementPlaceOpeningParenthesis: Int,
                                  private val placeColumnsOrValues: Int,
                                  private val insertStatementPlaceClosingParenthesis: Int,
                                  private val wrapColumnsOrValues: Int,
                                  private val insertStatementPlaceComma: Int,
                                  private val insertStatementSpacesWithinParentheses: Boolean,
                                  private val collapseShortMultiRowValues: Boolean,
                                  private val alignMultiRowValues: Boolean,
                                  private val alignMultiRowValuesWithInsert: Boolean,
                                  private val alignMultiRowValuesPercentile: Int,
                                  private val alignMultiRowValuesMinimalIncreaseThreshold: Int,
                                  private val alignMultiRowValuesBreakThreshold: Int,
                                  private val updateStatementPlaceElementsOn: Int,
                                  private val updateStatementWrapElements: Int,
                                  private val updateStatementPlaceComma: Int,
                                  private val alignEquals: Boolean,
                                  private val withClausePlaceElementsOn: Int,
                                  private val withClauseWrapElements: Int,
                                  private val withClausePlaceComma: Int,
                                  private val withClauseAlignAs: Boolean,
                                  private val selectClausePlaceElementsOn: Int,
                                  private val selectClauseWrapElements: Int,
                                  private val selectClausePlaceComma: Int,
                                  private val newLineAfterAllDistinct: Boolean,
                                  private val keepItemsOnOneLineIfLessOrEqual: Int,
                                  private val selectClauseUseAs: Int,
                                  private val selectClauseAlignAs: Boolean,
                                  private val treatAsteriskAsRegular: Boolean,
                                  private val fromClausePlaceElementsOn: Int,
                                  private val fromClauseWrapElements: Int,
                                  private val fromClausePlaceComma: Int,
                                  private val wrapFirstJoin: Boolean,
                                  private val wrapNextJoin: Boolean,
                                  private val indentJoin: Boolean,
                                  private val placeJoinInJoinOnlyQueriesUnder: Int,
                                  private val alignJoinedTables: Boolean,
                                  private val alignTableAliases: Boolean,
                                  private val wrapOnAndUsing: Boolean,
                                  private val placeOnAndUsingUnder: Int,
                                  private val whereClausePlaceElementsOn: Int,
                                  private val whereClauseWrapElements: Int,
                                  private val placeTopLevelAndOrUnder: Int,
                                  private val groupByClausePlaceElementsOn: Int,
                                  private val groupByClauseWrapElements: Int,
                                  private val groupByClausePlaceComma: Int,
                                  private val alignAscDesc: Boolean,
                                  private val subqueryPlaceOpeningParenthesis: Int,
                                  private val placeSubquery: Int,
                                  private val subqueryPlaceClosingParenthesis: Int,
                                  private val subquerySpaceAfterKeyword: Int,
                                  private val subquerySpacesWithinParentheses: Boolean,
                                  private val createTablePlaceOpeningParenthesis: Int,
                                  private val createTablePlaceElements: Int,
                                  private val createTablePlaceClosingParenthesis: Int,
                                  private val createTableCollapseWhenShort: Boolean,
                                  private val wrapAlteringInstructions: Int,
                                  private val indentAlteringInstructions: Boolean,
                                  private val alignAlteringInstructions: Boolean,
                                  private val wrapAlteredItems: Int,
                                  private val indentAlteredItems: Boolean,
                                  private val alignAlteredItems: Boolean,
                                  private val alterTableAlignTypes: Boolean,
                                  private val alterTableAlignDefaults: Boolean,
                                  private val alterTableAlignNullabilities: Boolean,
                                  private val wrapConstraint: Boolean,
                                  private val wrapKeyCheck: Boolean,
                                  private val wrapReferences: Boolean,
                                  private val wrapCascadeAndDeferrability: Boolean,
                                  private val createSchemaIndentContent: Boolean,
                                  private val createSchemaMinimumBlankLinesBetweenDeclarations: Int,
                                  private val createSchemaMaximumBlankLinesBetweenDeclarations: Int,
                                  private val viewsWrapAs: Boolean,
                                  private val viewsWrapTheBeginningOfTheQuery: Boolean,
                                  private val viewsIndentQuery: Boolean,
                                  private val wrapFirstOption: Boolean,
                                  private val wrapNextOption: Boolean,
                                  private val indentOptions: Boolean,
                                  private val alignOptions: Boolean,
                                  private val wrapCommandEndingSemicolon: Int,
                                  private val commandsFollowByBlankLines: Int,
                                  private val wrapEveryStatement: Boolean,
                                  private val keepBlankLinesInCode: Int,
                                  private val declaredVariablesWrapSection: Boolean,
                                  private val wrapVariables: Int,
                                  private val declaredVariablesAlignTypes: Boolean,
                                  private val declaredVariablesAlignAssignments: Boolean,
                                  private val declaredVariablesAlignExpressions: Boolean,
                                  private val routineArgumentsPlaceOpeningParenthesis: Int,
                                  private val routineArgumentsPlaceElements: Int,
                                  private val routineArgumentsPlaceClosingParenthesis: Int,
                                  private val routineArgumentsWrapElements: Int,
                                  private val routineArgumentsPlaceComma: Int,
                                  private val routineArgumentsSpacesWithinParentheses: Boolean,
                                  private val routineArgumentsAlignTypes: Boolean,
                                  private val routineStatementWrapAs: Boolean,
                                  private val wrapThen: Boolean
) : IPrintable {

  // Writes one line per option in the form "label = value". The label text and the line break go
  // to indent, and the value goes to printer, so a label and its value appear side by side only
  // when both write to the same output. settings may be this instance or any other, because code
  // inside the class may read another instance's private properties.
  private fun printSettings(settings: SqlQueryFormattingSettings, printer: PrettyPrinter, indent: PrettyPrinter) {
    // with(indent) makes each bare print and println call below go to indent, while each value's
    // print(printer) call names its target explicitly; swapping the two arguments at a call site
    // changes which output receives the labels.
    with(indent) {
      // The label is a string literal typed to match the property name, so renaming a property
      // does not update it; the two must be kept in step by hand. For example, a value of 1 yields
      // the line "alignTheFirstWordOfClause = 1" once both outputs coincide.
      print("alignTheFirstWordOfClause = ")
      // The imported print extension renders the value onto printer; Int and Boolean values are
      // passed straight through with no conversion here.
      settings.alignTheFirstWordOfClause.print(printer)
      // The println ends the line on indent; without it the next label would continue on the same
      // line as this value.
      println()
      print("placeClauseElementsOn = ")
      settings.placeClauseElementsOn.print(printer)
      println()
      print("placeCommaCommon = ")
      settings.placeCommaCommon.print(printer)
      println()
      print("collapseShortStatements = ")
      settings.collapseShortStatements.print(printer)
      println()
      // The first Boolean entry; it follows the same three-step pattern as the Int entries, so
      // switching a property between Int and Boolean needs no change to this method.
      print("keepSectionElementsUnderSectionHeader = ")
      settings.keepSectionElementsUnderSectionHeader.print(printer)
      println()
      print("alignSectionElements = ")
      settings.alignSectionElements.print(printer)
      println()
      print("alignLineCommentsAtRightOfElements = ")
      settings.alignLineCommentsAtRightOfElements.print(printer)
      println()
      // INSERT-related options start here, in constructor order; up to routineStatementWrapAs the
      // printed order matches the constructor order entry by entry, which lets a reader match
      // output lines to arguments by position.
      print("placeIntoOnTheNewLine = ")
      settings.placeIntoOnTheNewLine.print(printer)
      println()
      print("placeIntoClauseElementsOn = ")
      settings.placeIntoClauseElementsOn.print(printer)
      println()
      print("placeValuesClauseElementsOn = ")
      settings.placeValuesClauseElementsOn.print(printer)
      println()
      print("insertStatementPlaceOpeningParenthesis = ")
      settings.insertStatementPlaceOpeningParenthesis.print(printer)
      println()
      print("placeColumnsOrValues = ")
      settings.placeColumnsOrValues.print(printer)
      println()
      print("insertStatementPlaceClosingParenthesis = ")
      settings.insertStatementPlaceClosingParenthesis.print(printer)
      println()
      print("wrapColumnsOrValues = ")
      settings.wrapColumnsOrValues.print(printer)
      println()
      print("insertStatementPlaceComma = ")
      settings.insertStatementPlaceComma.print(printer)
      println()
      print("insertStatementSpacesWithinParentheses = ")
      settings.insertStatementSpacesWithinParentheses.print(printer)
      println()
      print("collapseShortMultiRowValues = ")
      settings.collapseShortMultiRowValues.print(printer)
      println()
      // The multi-row VALUES alignment options are listed together: the two Boolean switches come
      // first, then the three Int thresholds.
      print("alignMultiRowValues = ")
      settings.alignMultiRowValues.print(printer)
      println()
      print("alignMultiRowValuesWithInsert = ")
      settings.alignMultiRowValuesWithInsert.print(printer)
      println()
      // Percentile and the two thresholds are plain Ints printed as given; nothing here clamps
      // them, so a value such as 150 or -1 appears in the output unchanged.
      print("alignMultiRowValuesPercentile = ")
      settings.alignMultiRowValuesPercentile.print(printer)
      println()
      print("alignMultiRowValuesMinimalIncreaseThreshold = ")
      settings.alignMultiRowValuesMinimalIncreaseThreshold.print(printer)
      println()
      print("alignMultiRowValuesBreakThreshold = ")
      settings.alignMultiRowValuesBreakThreshold.print(printer)
      println()
      // UPDATE options follow the same place, wrap, comma grouping used by WITH, SELECT, FROM and
      // GROUP BY below, each as three consecutive Int entries.
      print("updateStatementPlaceElementsOn = ")
      settings.updateStatementPlaceElementsOn.print(printer)
      println()
      print("updateStatementWrapElements = ")
      settings.updateStatementWrapElements.print(printer)
      println()
      print("updateStatementPlaceComma = ")
      settings.updateStatementPlaceComma.print(printer)
      println()
      // alignEquals closes the UPDATE group and is a Boolean, so it prints as a truth value rather
      // than a number.
      print("alignEquals = ")
      settings.alignEquals.print(printer)
      println()
      print("withClausePlaceElementsOn = ")
      settings.withClausePlaceElementsOn.print(printer)
      println()
      print("withClauseWrapElements = ")
      settings.withClauseWrapElements.print(printer)
      println()
      print("withClausePlaceComma = ")
      settings.withClausePlaceComma.print(printer)
      println()
      print("withClauseAlignAs = ")
      settings.withClauseAlignAs.print(printer)
      println()
      // SELECT options span nine entries: the shared place, wrap and comma triple, then the
      // per-clause extras ending at treatAsteriskAsRegular.
      print("selectClausePlaceElementsOn = ")
      settings.selectClausePlaceElementsOn.print(printer)
      println()
      print("selectClauseWrapElements = ")
      settings.selectClauseWrapElements.print(printer)
      println()
      print("selectClausePlaceComma = ")
      settings.selectClausePlaceComma.print(printer)
      println()
      print("newLineAfterAllDistinct = ")
      settings.newLineAfterAllDistinct.print(printer)
      println()
      // keepItemsOnOneLineIfLessOrEqual is an Int printed as is; nothing in this method ties it to
      // any other SELECT option.
      print("keepItemsOnOneLineIfLessOrEqual = ")
      settings.keepItemsOnOneLineIfLessOrEqual.print(printer)
      println()
      print("selectClauseUseAs = ")
      settings.selectClauseUseAs.print(printer)
      println()
      print("selectClauseAlignAs = ")
      settings.selectClauseAlignAs.print(printer)
      println()
      print("treatAsteriskAsRegular = ")
      settings.treatAsteriskAsRegular.print(printer)
      println()
      // The FROM triple is followed by join and alias entries; they stay contiguous, so a reader
      // sees all FROM-related output as one block.
      print("fromClausePlaceElementsOn = ")
      settings.fromClausePlaceElementsOn.print(printer)
      println()
      print("fromClauseWrapElements = ")
      settings.fromClauseWrapElements.print(printer)
      println()
      print("fromClausePlaceComma = ")
      settings.fromClausePlaceComma.print(printer)
      println()
      print("wrapFirstJoin = ")
      settings.wrapFirstJoin.print(printer)
      println()
      print("wrapNextJoin = ")
      settings.wrapNextJoin.print(printer)
      println()
      print("indentJoin = ")
      settings.indentJoin.print(printer)
      println()
      // An Int placed among Boolean join options; its position in the output depends only on where
      // this triple sits in the method, not on its type.
      print("placeJoinInJoinOnlyQueriesUnder = ")
      settings.placeJoinInJoinOnlyQueriesUnder.print(printer)
      println()
      print("alignJoinedTables = ")
      settings.alignJoinedTables.print(printer)
      println()
      print("alignTableAliases = ")
      settings.alignTableAliases.print(printer)
      println()
      print("wrapOnAndUsing = ")
      settings.wrapOnAndUsing.print(printer)
      println()
      print("placeOnAndUsingUnder = ")
      settings.placeOnAndUsingUnder.print(printer)
      println()
      // WHERE has a place and a wrap entry but no comma entry, unlike the neighbouring clause
      // groups; the output therefore holds three WHERE-related lines including
      // placeTopLevelAndOrUnder.
      print("whereClausePlaceElementsOn = ")
      settings.whereClausePlaceElementsOn.print(printer)
      println()
      print("whereClauseWrapElements = ")
      settings.whereClauseWrapElements.print(printer)
      println()
      print("placeTopLevelAndOrUnder = ")
      settings.placeTopLevelAndOrUnder.print(printer)
      println()
      // GROUP BY repeats the place, wrap and comma triple, then adds alignAscDesc as a Boolean.
      print("groupByClausePlaceElementsOn = ")
      settings.groupByClausePlaceElementsOn.print(printer)
      println()
      print("groupByClauseWrapElements = ")
      settings.groupByClauseWrapElements.print(printer)
      println()
      print("groupByClausePlaceComma = ")
      settings.groupByClausePlaceComma.print(printer)
      println()
      print("alignAscDesc = ")
      settings.alignAscDesc.print(printer)
      println()
      // Subquery entries print opening parenthesis, placement and closing parenthesis in that
      // order, then two spacing options.
      print("subqueryPlaceOpeningParenthesis = ")
      settings.subqueryPlaceOpeningParenthesis.print(printer)
      println()
      print("placeSubquery = ")
      settings.placeSubquery.print(printer)
      println()
      print("subqueryPlaceClosingParenthesis = ")
      settings.subqueryPlaceClosingParenthesis.print(printer)
      println()
      print("subquerySpaceAfterKeyword = ")
      settings.subquerySpaceAfterKeyword.print(printer)
      println()
      print("subquerySpacesWithinParentheses = ")
      settings.subquerySpacesWithinParentheses.print(printer)
      println()
      // CREATE TABLE entries mirror the subquery order (opening, elements, closing), then the
      // Boolean collapse flag.
      print("createTablePlaceOpeningParenthesis = ")
      settings.createTablePlaceOpeningParenthesis.print(printer)
      println()
      print("createTablePlaceElements = ")
      settings.createTablePlaceElements.print(printer)
      println()
      print("createTablePlaceClosingParenthesis = ")
      settings.createTablePlaceClosingParenthesis.print(printer)
      println()
      print("createTableCollapseWhenShort = ")
      settings.createTableCollapseWhenShort.print(printer)
      println()
      // The ALTER options alternate in two runs of wrap, indent and align: the Int wrap setting is
      // first and the two Booleans follow. The three alterTable alignment flags come after both
      // runs.
      print("wrapAlteringInstructions = ")
      settings.wrapAlteringInstructions.print(printer)
      println()
      print("indentAlteringInstructions = ")
      settings.indentAlteringInstructions.print(printer)
      println()
      print("alignAlteringInstructions = ")
      settings.alignAlteringInstructions.print(printer)
      println()
      print("wrapAlteredItems = ")
      settings.wrapAlteredItems.print(printer)
      println()
      print("indentAlteredItems = ")
      settings.indentAlteredItems.print(printer)
      println()
      print("alignAlteredItems = ")
      settings.alignAlteredItems.print(printer)
      println()
      print("alterTableAlignTypes = ")
      settings.alterTableAlignTypes.print(printer)
      println()
      print("alterTableAlignDefaults = ")
      settings.alterTableAlignDefaults.print(printer)
      println()
      print("alterTableAlignNullabilities = ")
      settings.alterTableAlignNullabilities.print(printer)
      println()
      // The four constraint wrap options are consecutive Booleans.
      print("wrapConstraint = ")
      settings.wrapConstraint.print(printer)
      println()
      print("wrapKeyCheck = ")
      settings.wrapKeyCheck.print(printer)
      println()
      print("wrapReferences = ")
      settings.wrapReferences.print(printer)
      println()
      print("wrapCascadeAndDeferrability = ")
      settings.wrapCascadeAndDeferrability.print(printer)
      println()
      // Minimum and maximum blank-line counts print as two separate Ints with minimum first; no
      // relation between them is checked here, so min 3 and max 1 print exactly as given.
      print("createSchemaIndentContent = ")
      settings.createSchemaIndentContent.print(printer)
      println()
      print("createSchemaMinimumBlankLinesBetweenDeclarations = ")
      settings.createSchemaMinimumBlankLinesBetweenDeclarations.print(printer)
      println()
      print("createSchemaMaximumBlankLinesBetweenDeclarations = ")
      settings.createSchemaMaximumBlankLinesBetweenDeclarations.print(printer)
      println()
      // View options are three consecutive Booleans; the next group begins at wrapFirstOption.
      print("viewsWrapAs = ")
      settings.viewsWrapAs.print(printer)
      println()
      print("viewsWrapTheBeginningOfTheQuery = ")
      settings.viewsWrapTheBeginningOfTheQuery.print(printer)
      println()
      print("viewsIndentQuery = ")
      settings.viewsIndentQuery.print(printer)
      println()
      // The option-list settings print in the order first-wrap, next-wrap, indent, align, matching
      // the constructor.
      print("wrapFirstOption = ")
      settings.wrapFirstOption.print(printer)
      println()
      print("wrapNextOption = ")
      settings.wrapNextOption.print(printer)
      println()
      print("indentOptions = ")
      settings.indentOptions.print(printer)
      println()
      print("alignOptions = ")
      settings.alignOptions.print(printer)
      println()
      // Statement-level entries: wrapCommandEndingSemicolon and commandsFollowByBlankLines are
      // Ints, wrapEveryStatement is a Boolean, and keepBlankLinesInCode is an Int.
      print("wrapCommandEndingSemicolon = ")
      settings.wrapCommandEndingSemicolon.print(printer)
      println()
      print("commandsFollowByBlankLines = ")
      settings.commandsFollowByBlankLines.print(printer)
      println()
      print("wrapEveryStatement = ")
      settings.wrapEveryStatement.print(printer)
      println()
      print("keepBlankLinesInCode = ")
      settings.keepBlankLinesInCode.print(printer)
      println()
      // The declared-variables group opens with a Boolean section flag. The Int wrapVariables and
      // three Boolean alignment flags follow.
      print("declaredVariablesWrapSection = ")
      settings.declaredVariablesWrapSection.print(printer)
      println()
      print("wrapVariables = ")
      settings.wrapVariables.print(printer)
      println()
      print("declaredVariablesAlignTypes = ")
      settings.declaredVariablesAlignTypes.print(printer)
      println()
      print("declaredVariablesAlignAssignments = ")
      settings.declaredVariablesAlignAssignments.print(printer)
      println()
      print("declaredVariablesAlignExpressions = ")
      settings.declaredVariablesAlignExpressions.print(printer)
      println()
      // Routine-argument entries follow the parenthesis pattern used for subqueries and CREATE
      // TABLE, then add wrap and comma Ints and two Boolean flags.
      print("routineArgumentsPlaceOpeningParenthesis = ")
      settings.routineArgumentsPlaceOpeningParenthesis.print(printer)
      println()
      print("routineArgumentsPlaceElements = ")
      settings.routineArgumentsPlaceElements.print(printer)
      println()
      print("routineArgumentsPlaceClosingParenthesis = ")
      settings.routineArgumentsPlaceClosingParenthesis.print(printer)
      println()
      print("routineArgumentsWrapElements = ")
      settings.routineArgumentsWrapElements.print(printer)
      println()
      print("routineArgumentsPlaceComma = ")
      settings.routineArgumentsPlaceComma.print(printer)
      println()
      print("routineArgumentsSpacesWithinParentheses = ")
      settings.routineArgumentsSpacesWithinParentheses.print(printer)
      println()
      print("routineArgumentsAlignTypes = ")
      settings.routineArgumentsAlignTypes.print(printer)
      println()
      // routineStatementWrapAs is the last entry whose printed position matches its constructor
      // position; the entries after it are printed in the order written here.
      print("routineStatementWrapAs = ")
      settings.routineStatementWrapAs.print(printer)
      println()
      // The four dollar-quote entries print in the order opening quote, content after it, before
      // closing quote, options after closing quote.
      print("routineStatementWrapOpeningDollarQuote = ")
      settings.routineStatementWrapOpeningDollarQuote.print(printer)
      println()
      print("routineStatementWrapTheContentAfterOpeningDollarQuote = ")
      settings.routineStatementWrapTheContentAfterOpeningDollarQuote.print(printer)
      println()
      print("routineStatementWrapBeforeClosingDollarQuote = ")
      settings.routineStatementWrapBeforeClosingDollarQuote.print(printer)
      println()
      print("routineStatementWrapOptionsAfterClosingDollarQuote = ")
      settings.routineStatementWrapOptionsAfterClosingDollarQuote.print(printer)
      println()
      // The conditional-block entries start here and run from wrapThen through
      // ifThenCollapseWhenShort, in this written order.
      print("wrapThen = ")
      settings.wrapThen.print(printer)
      println()
      print("wrapElse = ")
      settings.wrapElse.print(printer)
      println()
      print("ifThenWrapInnerCode = ")
      settings.ifThenWrapInnerCode.print(printer)
      println()
      print("indentThenAndElse = ")
      settings.indentThenAndElse.print(printer)
      println()
      print("indentEndIf = ")
      settings.indentEndIf.print(printer)
      println()
      print("ifThenCollapseWhenShort = ")
      settings.ifThenCollapseWhenShort.print(printer)
      println()
      // The loop entries follow the same wrap, indent, indent-end and collapse sequence as the
      // conditional block above.
      print("wrapLoop = ")
      settings.wrapLoop.print(printer)
      println()
      print("indentLoop = ")
      settings.indentLoop.print(printer)
      println()
      print("indentEndLoop = ")
      settings.indentEndLoop.print(printer)
      println()
      print("loopCollapseWhenShort = ")
      settings.loopCollapseWhenShort.print(printer)
      println()
      // The five cortege entries cover the space before the opening parenthesis, spacing inside
      // the parentheses, comma placement and spacing around commas.
      print("cortegeAddSpaceBeforeOpeningParenthesis = ")
      settings.cortegeAddSpaceBeforeOpeningParenthesis.print(printer)
      println()
      print("cortegeSpaceWithinParenthesis = ")
      settings.cortegeSpaceWithinParenthesis.print(printer)
      println()
      print("cortegePlaceCommaToBegin = ")
      settings.cortegePlaceCommaToBegin.print(printer)
      println()
      print("cortegeSpaceBeforeComma = ")
      settings.cortegeSpaceBeforeComma.print(printer)
      println()
      print("cortegeSpaceAfterComma = ")
      settings.cortegeSpaceAfterComma.print(printer)
      println()
      // The binary-expression entries print spacing around operators, operand alignment and
      // spacing inside parenthesized sub-expressions.
      print("binaryExpressionUseSpacesAroundOperators = ")
      settings.binaryExpressionUseSpacesAroundOperators.print(printer)
      println()
      print("binaryExpressionAlignOperandsInBinaryExpressions = ")
      settings.binaryExpressionAlignOperandsInBinaryExpressions.print(printer)
      println()
      print("binaryExpressionSpaceWithinParenthesizedSubExpressions = ")
      settings.binaryExpressionSpaceWithinParenthesizedSubExpressions.print(printer)
      println()
      // The three function-call entries print parenthesis spacing, then comma spacing before and
      // after.
      print("functionCallSpaceWithinParentheses = ")
      settings.functionCallSpaceWithinParentheses.print(printer)
      println()
      print("functionCallSpaceBeforeComma = ")
      settings.functionCallSpaceBeforeComma.print(printer)
      println()
      print("functionCallSpaceAfterComma = ")
      settings.functionCallSpaceAfterComma.print(printer)
      println()
      // The CASE entries run through caseCollapseShortClause, with each wrap entry printed before
      // its related indent or align entries.
      print("caseWrapWhen = ")
      settings.caseWrapWhen.print(printer)
      println()
      print("caseIndentWhenIfWrapped = ")
      settings.caseIndentWhenIfWrapped.print(printer)
      println()
      print("caseWrapThen = ")
      settings.caseWrapThen.print(printer)
      println()
      print("caseAlignThen = ")
      settings.caseAlignThen.print(printer)
      println()
      print("caseAlignElseUnderThenWhenThenAligned = ")
      settings.caseAlignElseUnderThenWhenThenAligned.print(printer)
      println()
      print("caseAlignEnd = ")
      settings.caseAlignEnd.print(printer)
      println()
      print("caseKeepNewLineAfterThenElse = ")
      settings.caseKeepNewLineAfterThenElse.print(printer)
      println()
      // The final entry also ends with println, so the output closes with a line break and text
      // written next starts on a fresh line.
      print("caseCollapseShortClause = ")
      settings.caseCollapseShortClause.print(printer)
      println()
    }
  }
}
