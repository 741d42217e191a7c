// Stand-in for the host platform's IdeActions: ids of the platform's editor actions.
package com.intellij.openapi.actionSystem;

/**
 * Lists only some of the platform's action ids; its IdeActions also has ACTION_COPY and many more.
 */
public interface IdeActions {
  String ACTION_EDITOR_ENTER = "EditorEnter";
  String ACTION_EDITOR_TAB = "EditorTab";
  String ACTION_EDITOR_UNINDENT_SELECTION = "EditorUnindentSelection";
  String ACTION_EDITOR_DELETE = "EditorDelete";
  String ACTION_EDITOR_BACKSPACE = "EditorBackSpace";
  String ACTION_EDITOR_MOVE_CARET_LEFT = "EditorLeft";
  String ACTION_EDITOR_MOVE_CARET_RIGHT = "EditorRight";
  String ACTION_EDITOR_MOVE_CARET_UP = "EditorUp";
  String ACTION_EDITOR_MOVE_CARET_DOWN = "EditorDown";
  String ACTION_EDITOR_ESCAPE = "EditorEscape";
  String ACTION_CHOOSE_LOOKUP_ITEM = "EditorChooseLookupItem";
  String ACTION_QUICK_JAVADOC = "QuickJavaDoc";
  String ACTION_RENAME = "RenameElement";
  String ACTION_FIND_USAGES = "FindUsages";
}
