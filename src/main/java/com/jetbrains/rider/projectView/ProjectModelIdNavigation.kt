package com.jetbrains.rider.projectView

/**
 * The project-model id of the project context a navigation opens a file in, while that navigation
 * runs; null otherwise. The document host binds the document it opens to this context.
 */
@Volatile
var currentProjectModelIdNavigation: Int? = null
  private set

/** Runs the action with this id as the navigation context, restoring the previous one afterwards. */
fun <T> Int.withProjectModelId(action: () -> T): T {
  val previous = currentProjectModelIdNavigation
  currentProjectModelIdNavigation = this
  try {
    return action()
  }
  finally {
    currentProjectModelIdNavigation = previous
  }
}
