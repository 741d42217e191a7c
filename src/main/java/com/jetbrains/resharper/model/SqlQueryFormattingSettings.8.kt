/*
 * Holds a fixed, immutable set of SQL formatting options as Int and Boolean values, and renders
 * them as indented text by implementing IPrintable with a PrettyPrinter from the imported rd
 * string utilities. Being a data class, it gets equals, hashCode, copy and componentN over every
 * constructor property, so two instances are equal only when all options match, and a single
 * option is changed with copy(name = value). No property has a default, so each caller must pass
 * every value. The print override writes a header, one line per property inside an indented block
 * through a private helper, and then a closing parenthesis.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.util.string.*

data class SqlQueryFormattingSettings(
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
    // Output is built in three steps that must stay in this order: header, indented body, closing
    // line. The indent call limits the extra indentation to the body, so the closing ")" lines up
    // with the header.
    override fun print(printer: PrettyPrinter) {
        // The header uses println, so the first entry starts on its own line rather than after the
        // opening parenthesis.
        printer.println("SqlQueryFormattingSettings(")
        // Entries follow the constructor's declaration order. When a property is added to the
        // constructor, a matching entry has to be added here by hand. Nothing links the two lists,
        // so a forgotten entry is simply not printed, while equals, hashCode and copy still
        // include the property.
        printer.indent {
            // Each entry is the text "name = value, " built by a string template. An Int prints as
            // its decimal number and a Boolean as true or false, so alignTheFirstWordOfClause = 1
            // gives "alignTheFirstWordOfClause = 1, ". Int options are printed raw, with no
            // mapping to any names. The two-argument call goes to the private helper at the end of
            // the class, not to Kotlin's one-argument print.
            print("alignTheFirstWordOfClause = $alignTheFirstWordOfClause, ", printer)
            print("placeClauseElementsOn = $placeClauseElementsOn, ", printer)
            print("placeCommaCommon = $placeCommaCommon, ", printer)
            print("collapseShortStatements = $collapseShortStatements, ", printer)
            print("keepSectionElementsUnderSectionHeader = $keepSectionElementsUnderSectionHeader, ", printer)
            print("alignSectionElements = $alignSectionElements, ", printer)
            print("alignLineCommentsAtRightOfElements = $alignLineCommentsAtRightOfElements, ", printer)

            // The label before each "=" is literal text inside the string, not taken from the
            // property. Renaming a property therefore leaves its old label here until the string
            // is edited too.
            print("placeIntoOnTheNewLine = $placeIntoOnTheNewLine, ", printer)
            print("placeIntoClauseElementsOn = $placeIntoClauseElementsOn, ", printer)
            print("placeValuesClauseElementsOn = $placeValuesClauseElementsOn, ", printer)
            print("insertStatementPlaceOpeningParenthesis = $insertStatementPlaceOpeningParenthesis, ", printer)
            print("placeColumnsOrValues = $placeColumnsOrValues, ", printer)
            print("insertStatementPlaceClosingParenthesis = $insertStatementPlaceClosingParenthesis, ", printer)
            print("wrapColumnsOrValues = $wrapColumnsOrValues, ", printer)
            print("insertStatementPlaceComma = $insertStatementPlaceComma, ", printer)
            print("insertStatementSpacesWithinParentheses = $insertStatementSpacesWithinParentheses, ", printer)
            print("collapseShortMultiRowValues = $collapseShortMultiRowValues, ", printer)
            print("alignMultiRowValues = $alignMultiRowValues, ", printer)
            print("alignMultiRowValuesWithInsert = $alignMultiRowValuesWithInsert, ", printer)
            // These three alignment options are plain Ints, and this class does not check their
            // ranges. A percentile of 150 or a negative threshold is stored and printed unchanged.
            print("alignMultiRowValuesPercentile = $alignMultiRowValuesPercentile, ", printer)
            print("alignMultiRowValuesMinimalIncreaseThreshold = $alignMultiRowValuesMinimalIncreaseThreshold, ", printer)
            print("alignMultiRowValuesBreakThreshold = $alignMultiRowValuesBreakThreshold, ", printer)
            print("updateStatementPlaceElementsOn = $updateStatementPlaceElementsOn, ", printer)
            print("updateStatementWrapElements = $updateStatementWrapElements, ", printer)
            print("updateStatementPlaceComma = $updateStatementPlaceComma, ", printer)
            print("alignEquals = $alignEquals, ", printer)
            print("withClausePlaceElementsOn = $withClausePlaceElementsOn, ", printer)
            print("withClauseWrapElements = $withClauseWrapElements, ", printer)
            print("withClausePlaceComma = $withClausePlaceComma, ", printer)
            print("withClauseAlignAs = $withClauseAlignAs, ", printer)

            // Within each clause group, the Int placement options and the Boolean alignment flags
            // are printed in the same way. Only the template's interpolation tells them apart: for
            // example, selectClauseAlignAs = false prints as "selectClauseAlignAs = false, ".
            print("selectClausePlaceElementsOn = $selectClausePlaceElementsOn, ", printer)
            print("selectClauseWrapElements = $selectClauseWrapElements, ", printer)
            print("selectClausePlaceComma = $selectClausePlaceComma, ", printer)
            print("newLineAfterAllDistinct = $newLineAfterAllDistinct, ", printer)
            // This count is printed exactly as given. Zero or negative values are not rejected or
            // clamped here.
            print("keepItemsOnOneLineIfLessOrEqual = $keepItemsOnOneLineIfLessOrEqual, ", printer)
            print("selectClauseUseAs = $selectClauseUseAs, ", printer)
            print("selectClauseAlignAs = $selectClauseAlignAs, ", printer)
            print("treatAsteriskAsRegular = $treatAsteriskAsRegular, ", printer)

            print("fromClausePlaceElementsOn = $fromClausePlaceElementsOn, ", printer)
            print("fromClauseWrapElements = $fromClauseWrapElements, ", printer)
            print("fromClausePlaceComma = $fromClausePlaceComma, ", printer)
            print("wrapFirstJoin = $wrapFirstJoin, ", printer)
            print("wrapNextJoin = $wrapNextJoin, ", printer)
            print("indentJoin = $indentJoin, ", printer)
            print("placeJoinInJoinOnlyQueriesUnder = $placeJoinInJoinOnlyQueriesUnder, ", printer)
            print("alignJoinedTables = $alignJoinedTables, ", printer)
            print("alignTableAliases = $alignTableAliases, ", printer)
            print("wrapOnAndUsing = $wrapOnAndUsing, ", printer)
            print("placeOnAndUsingUnder = $placeOnAndUsingUnder, ", printer)

            // The WHERE group prints fewer entries than the clause groups around it because it has
            // no comma option. Each entry still goes through the same helper, so the spacing stays
            // uniform.
            print("whereClausePlaceElementsOn = $whereClausePlaceElementsOn, ", printer)
            print("whereClauseWrapElements = $whereClauseWrapElements, ", printer)
            print("placeTopLevelAndOrUnder = $placeTopLevelAndOrUnder, ", printer)

            print("groupByClausePlaceElementsOn = $groupByClausePlaceElementsOn, ", printer)
            print("groupByClauseWrapElements = $groupByClauseWrapElements, ", printer)
            print("groupByClausePlaceComma = $groupByClausePlaceComma, ", printer)
            print("alignAscDesc = $alignAscDesc, ", printer)
            print("subqueryPlaceOpeningParenthesis = $subqueryPlaceOpeningParenthesis, ", printer)
            print("placeSubquery = $placeSubquery, ", printer)
            print("subqueryPlaceClosingParenthesis = $subqueryPlaceClosingParenthesis, ", printer)
            print("subquerySpaceAfterKeyword = $subquerySpaceAfterKeyword, ", printer)
            print("subquerySpacesWithinParentheses = $subquerySpacesWithinParentheses, ", printer)

            // Any property that print leaves out would be hidden from the text output but would
            // still count in equality. A copy that differs only in such a property would print the
            // same as the original while not being equal to it.
            print("createTablePlaceOpeningParenthesis = $createTablePlaceOpeningParenthesis, ", printer)
            print("createTablePlaceElements = $createTablePlaceElements, ", printer)
            print("createTablePlaceClosingParenthesis = $createTablePlaceClosingParenthesis, ", printer)
            print("createTableCollapseWhenShort = $createTableCollapseWhenShort, ", printer)

            print("wrapAlteringInstructions = $wrapAlteringInstructions, ", printer)
            print("indentAlteringInstructions = $indentAlteringInstructions, ", printer)
            print("alignAlteringInstructions = $alignAlteringInstructions, ", printer)
            print("wrapAlteredItems = $wrapAlteredItems, ", printer)
            print("indentAlteredItems = $indentAlteredItems, ", printer)
            print("alignAlteredItems = $alignAlteredItems, ", printer)

            print("alterTableAlignTypes = $alterTableAlignTypes, ", printer)
            print("alterTableAlignDefaults = $alterTableAlignDefaults, ", printer)
            print("alterTableAlignNullabilities = $alterTableAlignNullabilities, ", printer)
            print("wrapConstraint = $wrapConstraint, ", printer)
            print("wrapKeyCheck = $wrapKeyCheck, ", printer)
            print("wrapReferences = $wrapReferences, ", printer)
            print("wrapCascadeAndDeferrability = $wrapCascadeAndDeferrability, ", printer)

            print("createSchemaIndentContent = $createSchemaIndentContent, ", printer)
            // Nothing here requires the minimum to be at most the maximum. Passing 3 and 1 is
            // accepted and prints as "... = 3, " followed later by "... = 1, ".
            print("createSchemaMinimumBlankLinesBetweenDeclarations = $createSchemaMinimumBlankLinesBetweenDeclarations, ", printer)
            print("createSchemaMaximumBlankLinesBetweenDeclarations = $createSchemaMaximumBlankLinesBetweenDeclarations, ", printer)

            print("viewsWrapAs = $viewsWrapAs, ", printer)
            print("viewsWrapTheBeginningOfTheQuery = $viewsWrapTheBeginningOfTheQuery, ", printer)
            print("viewsIndentQuery = $viewsIndentQuery, ", printer)

            print("wrapFirstOption = $wrapFirstOption, ", printer)
            print("wrapNextOption = $wrapNextOption, ", printer)
            print("indentOptions = $indentOptions, ", printer)
            print("alignOptions = $alignOptions, ", printer)

            // wrapCommandEndingSemicolon and commandsFollowByBlankLines are Ints. Like every other
            // entry, their values are interpolated with no formatting.
            print("wrapCommandEndingSemicolon = $wrapCommandEndingSemicolon, ", printer)
            print("commandsFollowByBlankLines = $commandsFollowByBlankLines, ", printer)

            print("wrapEveryStatement = $wrapEveryStatement, ", printer)
            print("keepBlankLinesInCode = $keepBlankLinesInCode, ", printer)
            print("declaredVariablesWrapSection = $declaredVariablesWrapSection, ", printer)
            print("wrapVariables = $wrapVariables, ", printer)
            print("declaredVariablesAlignTypes = $declaredVariablesAlignTypes, ", printer)
            print("declaredVariablesAlignAssignments = $declaredVariablesAlignAssignments, ", printer)
            print("declaredVariablesAlignExpressions = $declaredVariablesAlignExpressions, ", printer)

            // The routine-argument options mix Int placement codes with Boolean flags. A call such
            // as copy(routineArgumentsAlignTypes = true) changes only that flag, and printing the
            // copy shows true in this entry alone.
            print("routineArgumentsPlaceOpeningParenthesis = $routineArgumentsPlaceOpeningParenthesis, ", printer)
            print("routineArgumentsPlaceElements = $routineArgumentsPlaceElements, ", printer)
            print("routineArgumentsPlaceClosingParenthesis = $routineArgumentsPlaceClosingParenthesis, ", printer)
            print("routineArgumentsWrapElements = $routineArgumentsWrapElements, ", printer)
            print("routineArgumentsPlaceComma = $routineArgumentsPlaceComma, ", printer)
            print("routineArgumentsSpacesWithinParentheses = $routineArgumentsSpacesWithinParentheses, ", printer)
            print("routineArgumentsAlignTypes = $routineArgumentsAlignTypes, ", printer)

            print("routineStatementWrapAs = $routineStatementWrapAs, ", printer)
            print("routineStatementWrapOpeningDollarQuote = $routineStatementWrapOpeningDollarQuote, ", printer)
            print("routineStatementWrapTheContentAfterOpeningDollarQuote = $routineStatementWrapTheContentAfterOpeningDollarQuote, ", printer)
            print("routineStatementWrapBeforeClosingDollarQuote = $routineStatementWrapBeforeClosingDollarQuote, ", printer)
            print("routineStatementWrapOptionsAfterClosingDollarQuote = $routineStatementWrapOptionsAfterClosingDollarQuote, ", printer)

            print("wrapThen = $wrapThen, ", printer)
            print("wrapElse = $wrapElse, ", printer)
            print("ifThenWrapInnerCode = $ifThenWrapInnerCode, ", printer)
            print("indentThenAndElse = $indentThenAndElse, ", printer)
            print("indentEndIf = $indentEndIf, ", printer)
            print("ifThenCollapseWhenShort = $ifThenCollapseWhenShort, ", printer)

            print("wrapLoop = $wrapLoop, ", printer)
            print("indentLoop = $indentLoop, ", printer)
            print("indentEndLoop = $indentEndLoop, ", printer)
            print("loopCollapseWhenShort = $loopCollapseWhenShort, ", printer)

            print("cortegeAddSpaceBeforeOpeningParenthesis = $cortegeAddSpaceBeforeOpeningParenthesis, ", printer)
            print("cortegeSpaceWithinParenthesis = $cortegeSpaceWithinParenthesis, ", printer)
            print("cortegePlaceCommaToBegin = $cortegePlaceCommaToBegin, ", printer)
            print("cortegeSpaceBeforeComma = $cortegeSpaceBeforeComma, ", printer)
            print("cortegeSpaceAfterComma = $cortegeSpaceAfterComma, ", printer)
            // binaryExpressionUseSpacesAroundOperators is an Int among Boolean neighbours, so it
            // prints as a number, for example "binaryExpressionUseSpacesAroundOperators = 0, ".
            print("binaryExpressionUseSpacesAroundOperators = $binaryExpressionUseSpacesAroundOperators, ", printer)
            print("binaryExpressionAlignOperandsInBinaryExpressions = $binaryExpressionAlignOperandsInBinaryExpressions, ", printer)
            print("binaryExpressionSpaceWithinParenthesizedSubExpressions = $binaryExpressionSpaceWithinParenthesizedSubExpressions, ", printer)

            print("functionCallSpaceWithinParentheses = $functionCallSpaceWithinParentheses, ", printer)
            print("functionCallSpaceBeforeComma = $functionCallSpaceBeforeComma, ", printer)
            print("functionCallSpaceAfterComma = $functionCallSpaceAfterComma, ", printer)

            // The CASE options close the listing. caseAlignEnd is the only Int among them, and the
            // others print as true or false.
            print("caseWrapWhen = $caseWrapWhen, ", printer)
            print("caseIndentWhenIfWrapped = $caseIndentWhenIfWrapped, ", printer)
            print("caseWrapThen = $caseWrapThen, ", printer)
            print("caseAlignThen = $caseAlignThen, ", printer)
            print("caseAlignElseUnderThenWhenThenAligned = $caseAlignElseUnderThenWhenThenAligned, ", printer)
            print("caseAlignEnd = $caseAlignEnd, ", printer)
            print("caseKeepNewLineAfterThenElse = $caseKeepNewLineAfterThenElse, ", printer)
            // The last entry uses the same "name = value, " pattern as the others, including its
            // trailing separator. The closing parenthesis then follows on its own line once the
            // indent block ends.
            print("caseCollapseShortClause = $caseCollapseShortClause, ", printer)
        }
        // This runs after the indent block returns, so it is written at whatever indentation the
        // printer had when print was called. If this object is printed inside another printable,
        // its whole block is shifted together.
        printer.println(")")
    }

    // Writes a single entry. It is private and takes two parameters, so it does not clash with the
    // one-parameter IPrintable override and is never reached from outside.
    private fun print(s: String, printer: PrettyPrinter) {
        // println ends the entry's line. The text already carries its ", " separator, so nothing
        // is added here.
        printer.println(s)
        // After each entry, an empty line is written inside a nested indent that closes before the
        // next entry. Two entries therefore come out as "a = 1, ", a blank line, "b = 2, ", and
        // another blank line.
        printer.indent { printer.println() }
    }
}
