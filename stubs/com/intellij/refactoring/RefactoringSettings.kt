// Stand-in for the host platform's RefactoringSettings: the choices the refactorings remember between runs.
package com.intellij.refactoring

class RefactoringSettings {
  /** A file's rename also changes the references to it. */
  @JvmField var RENAME_SEARCH_FOR_REFERENCES_FOR_FILE = true
  /** A file's rename also changes its name in comments and strings. */
  @JvmField var RENAME_SEARCH_IN_COMMENTS_FOR_FILE = false
  /** A file's rename also changes its name in other text. */
  @JvmField var RENAME_SEARCH_FOR_TEXT_FOR_FILE = false
  /** The usages of a rename are shown before they are changed. */
  @JvmField var RENAME_PREVIEW_USAGES = true
  /** The declarations related to the renamed one are offered to be renamed too. */
  @JvmField var RENAME_RELATED_DECLARATIONS = true
  /** A file's rename also renames the declaration that follows the file's name. */
  @JvmField var RENAME_MATCHING_DECLARATION_FOR_FILE = true

  companion object {
    private val instance = RefactoringSettings()

    @JvmStatic
    fun getInstance(): RefactoringSettings = instance
  }
}
