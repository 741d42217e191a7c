// Stand-in for the host platform's DocumentationTarget: something documentation is shown for.
package com.intellij.platform.backend.documentation

interface DocumentationTarget {
  /** The documentation to show, null when there is none. */
  fun computeDocumentation(): DocumentationResult?
}
