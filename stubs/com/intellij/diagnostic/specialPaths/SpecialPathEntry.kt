// Stand-in for the host platform's special path entry: a named file or folder worth showing in a troubleshooting report.
package com.intellij.diagnostic.specialPaths

data class SpecialPathEntry(val name: String, val path: String, val kind: Kind) {
  enum class Kind { File, Folder }
}
