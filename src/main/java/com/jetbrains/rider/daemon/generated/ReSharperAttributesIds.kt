/*
 * Collects the string ids of editor text-attribute keys as named constants and gathers them into
 * one read-only collection. Each constant is initialized by passing its literal through register,
 * which appends it to a private list and returns the same string, so declaring a constant and
 * recording it happen in one step. Kotlin runs an object's property initializers in declaration
 * order when the object is first used. So the list must exist before the first register call, and
 * every constant is recorded before any caller can read ids. The ids property copies that list
 * into a set lazily, once, on first access.
 */
package com.jetbrains.rider.daemon.generated

object ReSharperAttributesIds {
    /**
     * Holds every registered id in declaration order. It must stay declared above every register
     * call, because property initializers run top to bottom. If it came later, its backing field
     * would still be null when the first constant is initialized, and object initialization would
     * fail with a NullPointerException. Duplicates are kept here; only the set built from this
     * list drops them.
     */
    private val _ids = mutableListOf<String>()
    /**
     * Gives a read-only view of all registered ids. by lazy defers the copy until the first read
     * and then returns the same set on every later read. The default lazy mode is synchronized, so
     * concurrent first reads build the set only once. Reading ids first triggers the object's
     * initialization, which runs every register call, so the copy contains the full list. The
     * declared type is Collection even though the value is a Set, so the declared type does not
     * promise uniqueness.
     */
    val ids: Collection<String> by lazy {
        // Builds the set through createIdSet rather than exposing _ids, so callers never get a
        // reference to the mutable list.
        createIdSet()

    }

    /**
     * Records an id and returns it unchanged, so each constant's value is exactly its literal. It
     * is private and called only from property initializers, so the list stops growing once the
     * object is initialized. That is what makes the one-time lazy snapshot in ids complete.
     */
    private fun register(id: String) : String {
        // Appends without checking for an existing entry. Registering the same literal twice
        // leaves two list entries but a single element in ids.
        _ids.add(id)
        return id
    }

    // General
    val BRACES: String = register("ReSharper Braces")
    /**
     * BRACES, just above, is the first register call, so it is the first element when iterating
     * ids. Moving any declaration changes where its id appears in that iteration order.
     */
    val BRACE_OUTLINE: String = register("ReSharper Brace Outline")
    val BRACKETS: String = register("ReSharper Brackets")
    val BROKEN_UNIT_TEST_ELEMENT: String = register("ReSharper Broken Unit Test Element")
    val CARET_DEPENDENT_BULB: String = register("CaretDependentBulb")
    val CLASS_IDENTIFIER: String = register("ReSharper Class Identifier")
    val CLASS_IS_INHERITED: String = register("Class Is Inherited")
    val COMMA: String = register("ReSharper Comma")
    val COMMENT: String = register("comment")
    val CONSTANT_IDENTIFIER: String = register("ReSharper Constant Identifier")
    val CONTEXT_EXIT: String = register("ReSharper Context Exit")
    val DEAD_CODE: String = register("ReSharper Dead Code")
    /**
     * The ampersand is an ordinary character in a Kotlin string literal and is stored as is. Set
     * membership compares ids as exact, case-sensitive strings.
     */
    val DEBUGGER_EDIT_CONTINUE_UNABLE_TO_APPLY_CHANGES: String = register("ReSharper Debugger Edit & Continue Unable to Apply Changes")
    val DEBUGGER_EDIT_CONTINUE_UNABLE_TO_APPLY_CHANGES_GUTTER_MARK: String = register("ReSharper Debugger Edit & Continue Unable to Apply Changes Gutter Mark")
    val DEFAULT_IDENTIFIER: String = register("ReSharper Default Identifier")
    val DELEGATE_IDENTIFIER: String = register("ReSharper Delegate Identifier")
    val DOC_COMMENT: String = register("ReSharper Doc Comment")
    val DOC_COMMENT_ATTRIBUTE: String = register("ReSharper Doc Comment Attribute")
    val DOC_COMMENT_ATTRIBUTE_VALUE: String = register("ReSharper Doc Comment Attribute Value")
    val DOC_COMMENT_TAG_NAME: String = register("ReSharper Doc Comment Tag Name")
    val DOT: String = register("ReSharper Dot")
    val ENUM_IDENTIFIER: String = register("ReSharper Enum Identifier")
    val ERROR_UNDERLINED: String = register("ReSharper Error Underlined")
    val ERROR_UNRESOLVED: String = register("ReSharper Error Unresolved")
    val EVENT_IDENTIFIER: String = register("ReSharper Event Identifier")
    val FIELD_IDENTIFIER: String = register("ReSharper Field Identifier")
    val FORMAT_STRING_ITEM: String = register("ReSharper Format String Item")
    /**
     * The numeric suffix is part of the literal, so FORMAT_STRING_ITEM and FORMAT_STRING_ITEM_2
     * are two distinct entries. The same holds for the other numbered pairs, such as the HTML
     * entity, regex escape and string escape ids.
     */
    val FORMAT_STRING_ITEM_2: String = register("ReSharper Format String Item 2")
    val FUNCTION_IDENTIFIER: String = register("ReSharper Function Identifier")
    val HIDES: String = register("ReSharper Hides")
    val HIGHLIGHT: String = register("ReSharper Highlight")
    val HIGHLIGHT_TARGET: String = register("ReSharper Highlight Target")
    val HINT: String = register("ReSharper Hint")
    val HTML_ENTITY: String = register("ReSharper HTML Entity")
    val HTML_ENTITY_1: String = register("ReSharper HTML Entity 1")
    val HTML_ENTITY_2: String = register("ReSharper HTML Entity 2")
    val HTML_FALLBACK_ATTRIBUTE_NAME: String = register("ReSharper HTML Fallback Attribute Name")
    val HTML_FALLBACK_ATTRIBUTE_VALUE: String = register("ReSharper HTML Fallback Attribute Value")
    val HTML_FALLBACK_ELEMENT_NAME: String = register("ReSharper HTML Fallback Element Name")
    val HTML_FALLBACK_TAG_DELIMITER: String = register("ReSharper HTML Fallback Tag Delimiter")
    val HTML_ID_ATTRIBUTE: String = register("ReSharper HTML ID attribute")
    val HTML_SYNCHRONOUS_TAG_EDITING: String = register("ReSharper HTML Synchronous Tag Editing")
    val HYPERLINK: String = register("ReSharper Hyperlink")
    val IMPLEMENTS: String = register("ReSharper Implements")
    val IMPLEMENTS_AND_HIDES: String = register("ReSharper Implements And Hides")
    val IMPLEMENTS_AND_OVERRIDES: String = register("ReSharper Implements And Overrides")
    val INACTIVE_PREPROCESSOR_BRANCH: String = register("ReSharper Inactive Preprocessor Branch")
    val INJECTED_LANGUAGE_BACKGROUND: String = register("ReSharper Injected Language Background")
    val INJECTED_LANGUAGE_COMMENT: String = register("ReSharper Injected Language Comment")
    val INJECTED_LANGUAGE_KEYWORD: String = register("ReSharper Injected Language Keyword")
    val INJECTED_LANGUAGE_NUMBER: String = register("ReSharper Injected Language Number")
    val INJECTED_LANGUAGE_STRING: String = register("ReSharper Injected Language String")
    val INJECTED_LANGUAGE_TEXT: String = register("ReSharper Injected Language Text")
    val INPLACE_FORMAT: String = register("ReSharper Inplace Format")
    val INTERFACE_IDENTIFIER: String = register("ReSharper Interface Identifier")
    val INTERFACE_IS_IMPLEMENTED: String = register("Interface Is Implemented")
    val KEYWORD: String = register("keyword")
    val LIVE_TEMPLATES_CURRENT_HOT_SPOT: String = register("ReSharper LiveTemplates Current HotSpot")
    val LOCAL_VARIABLE_IDENTIFIER: String = register("ReSharper Local Variable Identifier")
    val MATCHED_BRACE: String = register("ReSharper Matched Brace")
    val MATCHED_FORMAT_STRING_ITEM: String = register("ReSharper Matched Format String Item")
    val METHOD_IDENTIFIER: String = register("ReSharper Method Identifier")
    val MISSING_CONSTRUCT_HINT: String = register("ReSharper Missing Construct Hint")
    val MUTABLE_LOCAL_VARIABLE_IDENTIFIER: String = register("ReSharper Mutable Local Variable Identifier")
    val NAMESPACE_IDENTIFIER: String = register("ReSharper Namespace Identifier")
    val NAME_OR_SIGNATURE_CHANGED: String = register("ReSharper Name or Signature Changed")
    val NAVIGATION_HIGHLIGHT: String = register("ReSharper Navigation Highlight")
    val NUMBER: String = register("number")
    val OPERATOR_IDENTIFIER: String = register("ReSharper Operator Identifier")
    val OUTLINED_ENTITY: String = register("ReSharper Outlined Entity")
    val OVERRIDES: String = register("ReSharper Overrides")
    val PARAMETER_IDENTIFIER: String = register("ReSharper Parameter Identifier")
    val PARAMETER_NAME_HINT: String = register("ReSharper Parameter Name Hint")
    val PARENTHESES: String = register("ReSharper Parentheses")
    val PATH_IDENTIFIER: String = register("ReSharper Path Identifier")
    val PREPROCESSOR_KEYWORD: String = register("ReSharper Preprocessor Keyword")
    val PROPERTY_IDENTIFIER: String = register("ReSharper Property Identifier")
    val READ_USAGE: String = register("ReSharper Read Usage")
    val RECURSION: String = register("ReSharper Recursion")
    val REGEX_ESCAPE_CHARACTER_1: String = register("ReSharper Regex Escape Character 1")
    val REGEX_ESCAPE_CHARACTER_2: String = register("ReSharper Regex Escape Character 2")
    val REGEX_INVALID_CHARACTER: String = register("ReSharper Regex Invalid Character")
    val SEMICOLON: String = register("ReSharper Semicolon")
    val SMART_DECLARATION: String = register("ReSharper Smart Declaration")
    val SMART_PASTE: String = register("ReSharper Smart Paste")
    val SPECIFIC_CULTURE_MARK: String = register("ReSharper Specific Culture Mark")
    val STRING: String = register("string")
    val STRING_ESCAPE_CHARACTER_1: String = register("ReSharper String Escape Character 1")
    val STRING_ESCAPE_CHARACTER_2: String = register("ReSharper String Escape Character 2")
    val STRUCT_IDENTIFIER: String = register("ReSharper Struct Identifier")
    val SUGGESTION: String = register("ReSharper Suggestion")
    val TEXT: String = register("text")
    val TYPE_PARAMETER_IDENTIFIER: String = register("ReSharper Type Parameter Identifier")
    val UNIT_TEST_CONTAINER_FAILED: String = register("ReSharper Unit Test Container Failed")
    val UNIT_TEST_CONTAINER_IGNORED: String = register("ReSharper Unit Test Container Ignored")
    val UNIT_TEST_CONTAINER_SUCCESSFUL: String = register("ReSharper Unit Test Container Successful")
    val UNIT_TEST_ELEMENT: String = register("ReSharper Unit Test Element")
    val UNIT_TEST_ELEMENT_CONTAINER: String = register("ReSharper Unit Test Element Container")
    val UNIT_TEST_ELEMENT_FAILED: String = register("ReSharper Unit Test Element Failed")
    val UNIT_TEST_ELEMENT_IGNORED: String = register("ReSharper Unit Test Element Ignored")
    val UNIT_TEST_ELEMENT_SUCCESSFUL: String = register("ReSharper Unit Test Element Successful")
    val UNMATCHED_BRACE: String = register("ReSharper Unmatched Brace")
    val USAGE_OF_ELEMENT_UNDER_CURSOR: String = register("ReSharper Usage of element under cursor")
    val WARNING: String = register("ReSharper Warning")
    val WRITE_USAGE: String = register("ReSharper Write Usage")
    // Stack trace highlighters
    val ST_HYPERLINK: String = register("ReSharper Stack Trace Hyperlink")
    /**
     * Section markers above each group are only source comments. ids is a flat set that keeps no
     * grouping, only the declaration order of its elements.
     */
    val ST_METHOD: String = register("ReSharper Stack Trace Method")
    val ST_PATH: String = register("ReSharper Stack Trace Path")
    val ST_SUSPICIOUS_TEXT: String = register("ReSharper Stack Trace Suspicious Text")
    val ST_TYPE: String = register("ReSharper Stack Trace Type")
    // CSharp highlighters
    val CSHARP_BLOCK_COMMENT: String = register("ReSharper C# Block Comment")
    val CSHARP_BRACES: String = register("ReSharper C# Braces")
    val CSHARP_BRACKETS: String = register("ReSharper C# Brackets")
    val CSHARP_CLASS_IDENTIFIER: String = register("ReSharper C# Class Identifier")
    val CSHARP_COMMA: String = register("ReSharper C# Comma")
    val CSHARP_CONSTANT_IDENTIFIER: String = register("ReSharper C# Constant Identifier")
    val CSHARP_DELEGATE_IDENTIFIER: String = register("ReSharper C# Delegate Identifier")
    val CSHARP_DOC_COMMENT: String = register("ReSharper C# Doc Comment")
    val CSHARP_DOC_COMMENT_ATTRIBUTE: String = register("ReSharper C# Doc Comment Attribute")
    val CSHARP_DOC_COMMENT_ATTRIBUTE_VALUE: String = register("ReSharper C# Doc Comment Attribute Value")
    val CSHARP_DOC_COMMENT_TAG_NAME: String = register("ReSharper C# Doc Comment Tag Name")
    val CSHARP_DOT: String = register("ReSharper C# Dot")
    val CSHARP_ENUM_IDENTIFIER: String = register("ReSharper C# Enum Identifier")
    val CSHARP_ESCAPE_CHARACTER_1: String = register("ReSharper C# Escape Character 1")
    val CSHARP_ESCAPE_CHARACTER_2: String = register("ReSharper C# Escape Character 2")
    val CSHARP_EVENT_IDENTIFIER: String = register("ReSharper C# Event Identifier")
    val CSHARP_EXTENSION_METHOD_IDENTIFIER: String = register("ReSharper C# Extension Method Identifier")
    val CSHARP_FIELD_IDENTIFIER: String = register("ReSharper C# Field Identifier")
    val CSHARP_INTERFACE_IDENTIFIER: String = register("ReSharper C# Interface Identifier")
    val CSHARP_KEYWORD: String = register("ReSharper C# Keyword")
    val CSHARP_LATE_BOUND_IDENTIFIER: String = register("ReSharper C# Late Bound Identifier")
    val CSHARP_LINE_COMMENT: String = register("ReSharper C# Line Comment")
    val CSHARP_LOCAL_FUNCTION_IDENTIFIER: String = register("ReSharper C# Local Function Identifier")
    val CSHARP_LOCAL_VARIABLE_IDENTIFIER: String = register("ReSharper C# Local Variable Identifier")
    val CSHARP_METHOD_IDENTIFIER: String = register("ReSharper C# Method Identifier")
    val CSHARP_ACCESSOR_IDENTIFIER: String = register("ReSharper C# Accessor Identifier")
    val CSHARP_STATIC_METHOD_IDENTIFIER: String = register("ReSharper C# Static Method Identifier")
    val CSHARP_MUTABLE_LOCAL_VARIABLE_IDENTIFIER: String = register("ReSharper C# Mutable Local Variable Identifier")
    val CSHARP_NAMESPACE_IDENTIFIER: String = register("ReSharper C# Namespace Identifier")
    val CSHARP_NUMBER: String = register("ReSharper C# Number")
    val CSHARP_OPERATOR_IDENTIFIER: String = register("ReSharper C# Operator Identifier")
    val CSHARP_OVERFLOW_CHECKED_OPERATION: String = register("ReSharper C# Overflow Checked Operation")
    val CSHARP_PARAMETER_IDENTIFIER: String = register("ReSharper C# Parameter Identifier")
    val CSHARP_PRIMARY_CONSTRUCTOR_PARAMETER_IDENTIFIER: String = register("ReSharper C# Primary Constructor Parameter Identifier")
    val CSHARP_PARENTHESES: String = register("ReSharper C# Parentheses")
    val CSHARP_PREPROCESSOR_INACTIVE_BRANCH: String = register("ReSharper C# Preprocessor Inactive Branch")
    val CSHARP_PREPROCESSOR_KEYWORD: String = register("ReSharper C# Preprocessor Keyword")
    val CSHARP_PROPERTY_IDENTIFIER: String = register("ReSharper C# Property Identifier")
    val CSHARP_SEMICOLON: String = register("ReSharper C# Semicolon")
    val CSHARP_STATIC_CLASS_IDENTIFIER: String = register("ReSharper C# Static Class Identifier")
    val CSHARP_STRING: String = register("ReSharper C# String")
    val CSHARP_STRUCT_IDENTIFIER: String = register("ReSharper C# Struct Identifier")
    val CSHARP_TUPLE_COMPONENT_NAME: String = register("ReSharper C# Tuple Component Name")
    val CSHARP_TYPE_PARAMETER_IDENTIFIER: String = register("ReSharper C# Type Parameter Identifier")
    // ASP.NET highlighters
    val ASP_NET_ATTRIBUTE_NAME: String = register("ReSharper ASP.NET Attribute Name")
    val ASP_NET_ATTRIBUTE_VALUE: String = register("ReSharper ASP.NET Attribute Value")
    val ASP_NET_BLOCK_TAG: String = register("ReSharper ASP.NET Block Tag")
    val ASP_NET_DIRECTIVE_NAME: String = register("ReSharper ASP.NET Directive Name")
    val ASP_NET_MVC_ACTION: String = register("ReSharper ASP.NET MVC Action")
    val ASP_NET_MVC_AREA: String = register("ReSharper ASP.NET MVC Area")
    val ASP_NET_MVC_CONTROLLER: String = register("ReSharper ASP.NET MVC Controller")
    val ASP_NET_MVC_VIEW: String = register("ReSharper ASP.NET MVC View")
    val ASP_NET_MVC_VIEW_COMPONENT: String = register("ReSharper ASP.NET MVC View Component")
    /**
     * Razor literals in this group leave out ASP.NET even though the constant names keep it, so
     * the constant name does not tell you the stored string; read the literal.
     */
    val ASP_NET_RAZOR_CODE_BLOCK: String = register("ReSharper Razor Code Block")
    val ASP_NET_RAZOR_CODE_BLOCK_TAG: String = register("ReSharper Razor Code Block Tag")
    val ASP_NET_RAZOR_KEYWORD: String = register("ReSharper Razor Keyword")
    val ASP_NET_RAZOR_TAG_HELPER_ATTRIBUTE: String = register("ReSharper Razor Tag Helper Attribute")
    val ASP_NET_RAZOR_TAG_HELPER_ELEMENT: String = register("ReSharper Razor Tag Helper Element")
    val ASP_NET_RUN_AT_ATTRIBUTE: String = register("ReSharper ASP.NET RunAt attribute")
    // IL viewer highlighters
    val IL_CODE_LABEL: String = register("ReSharper IL Code Label")
    val IL_COMMENT: String = register("ReSharper IL Comment")
    val IL_CONSTANT_LITERAL: String = register("ReSharper IL Constant Literal")
    val IL_IDENTIFIER: String = register("ReSharper IL Identifier")
    val IL_INSTRUCTION: String = register("ReSharper IL Instruction")
    val IL_KEYWORD: String = register("ReSharper IL Keyword")
    val IL_METHOD_IDENTIFIER: String = register("ReSharper IL Method Identifier")
    val IL_PARAMETER_IDENTIFIER: String = register("ReSharper IL Parameter Identifier")
    val IL_QUALIFIED_NAME: String = register("ReSharper IL Qualified Name")
    val IL_STRING_LITERAL: String = register("ReSharper IL String Literal")
    val IL_TARGET: String = register("ReSharper IL Target")
    val IL_TARGET_CODE_LABEL: String = register("ReSharper IL Target Code Label")
    /**
     * Capitalization inside literals is not uniform either: this one has a lowercase word where
     * most ids capitalize each word. A lookup must match it exactly.
     */
    val IL_VIEWER_SYNCHRONIZATION: String = register("ReSharper IL Viewer synchronization")
    // Other
    val CONFIG_FILE_CONFLICT_WARNING: String = register("ReSharper Config File Conflict Warning")
    val RESHARPER_RUN_ENTRY_POINT_GUTTER_MARK: String = register("Resharper Run Entry Point Gutter Mark")
    val RESHARPER_RUN_METHOD_GUTTER_MARK: String = register("Resharper Run Method Gutter Mark")
    val TEXT_TO_DELETE_IN_CONFIG_FILE: String = register("ReSharper Text to Delete in Config File")
    val TEXT_TO_INSERT_IN_CONFIG_FILE: String = register("ReSharper Text to Insert in Config File")
    // Rider highlighters
    val CODE_INSIGHTS: String = register("CodeInsights")
    val CUSTOM_STYLE_HIGHLIGHTING: String = register("ReSharper Custom Style Highlighting")
    /**
     * Literals are free-form. This one has a dot and no spaces, and the one in the DPA group has
     * parentheses. register stores whatever string it receives, without any validation.
     */
    val DEMO_ACTION_HIGHLIGHTED: String = register("DemoAction.Highlighted")
    val INJECTION_MARK: String = register("ReSharper Injection Mark")
    val MATCHED_BRACES_LINE_MARKER: String = register("ReSharper Matched Braces Line Marker")
    val PARAMETER_NAME_HINT_ACTION: String = register("ReSharper Parameter Name Hint Action")
    val RIDER_VCS_RANGES_HIGHLIGHTER: String = register("RiderVcsRangesHighlighter")
    // Rider folding
    val ASP_NET_RENDER_BLOCK_FOLDING: String = register("ReSharper ASP.NET Render Block Folding")
    val ASP_NET_SUBSTITUTION_FOLDING: String = register("ReSharper ASP.NET Substitution Folding")
    val ASP_NET_WEB_CONTAINER_FOLDING: String = register("ReSharper ASP.NET Web Container Folding")
    /**
     * Folding ids live in the same set as highlighting ids. Nothing in this object separates the
     * two kinds, so a caller that needs only folding entries must pick them by constant.
     */
    val CPP_MULTILINE_COMMENTS_FOLDING: String = register("C++ Multiline Comments Folding")
    val CPP_CONDITIONALLY_NONCOMPILED_FOLDING: String = register("C++ Conditionally Non-compiled Code Folding")
    val COMMENTS_FOLDING: String = register("ReSharper Comments Folding")
    val DEFAULT_FOLDING: String = register("ReSharper Default Folding")
    val DOC_COMMENTS_FOLDING: String = register("ReSharper Doc Comments Folding")
    val FILE_HEADER_FOLDING: String = register("ReSharper File Header Folding")
    val IMPORTS_FOLDING: String = register("ReSharper Imports Folding")
    val METHODS_FOLDING: String = register("ReSharper Methods Folding")
    val NET_ATTRIBUTES_FOLDING: String = register("ReSharper .NET Attributes Folding")
    val PREPROCESSOR_REGIONS_FOLDING: String = register("ReSharper Preprocessor Regions Folding")
    val TAGS_FOLDING: String = register("ReSharper Tags Folding")
    val CASE_SECTION_FOLDING: String = register("ReSharper Case Section Folding")
    val CASE_SECTION_BODY_FOLDING: String = register("ReSharper Case Section Body Folding")
    val RAZOR_CODE_FOLDING: String = register("ReSharper Razor Code Folding")
    // Dpa highlighters
    val DPA_ISSUE_FRAME: String = register("Dynamic Program Analysis Highlighter (Issue frame)")
    // Regexp highlighters
    val REGEXP_COMMENT: String = register("ReSharper Regex Comment")
    /**
     * To add an id, declare another constant initialized through register anywhere in the object
     * after _ids. No other list needs updating, because ids is built from whatever register
     * recorded.
     */
    val REGEXP_GROUP: String = register("ReSharper Regex Group")
    val REGEXP_IDENTIFIER: String = register("ReSharper Regex Identifier")
    val REGEXP_SET: String = register("ReSharper Regex Set")

    /**
     * Builds the snapshot that ids hands out. toSet copies the list into a new set that keeps
     * first-occurrence order and drops duplicates. For example, a list holding "a", "b", "a" gives
     * a set that iterates as "a", "b" and has size 2. It is called only from the lazy initializer,
     * so it runs at most once. A later change to _ids would not show up, but none can happen after
     * initialization because only register adds to the list.
     */
    private fun createIdSet() : Set<String> {
        return _ids.toSet()
    }
}
