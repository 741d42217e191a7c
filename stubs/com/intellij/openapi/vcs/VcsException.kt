// Stand-in for the host platform's VcsException: a version control operation failed.
package com.intellij.openapi.vcs

class VcsException(message: String) : Exception(message)
