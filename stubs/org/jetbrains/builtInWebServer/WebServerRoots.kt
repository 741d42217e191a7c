// Stand-in for the host platform's built-in web server roots: how a request path maps to a file of a project.
// This host runs no web server; the providers are asked through these types alone.
package org.jetbrains.builtInWebServer

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Where a request path led: the file, the folder it was found under. */
class PathInfo(val ioFile: java.nio.file.Path?, val file: VirtualFile?, val root: VirtualFile, val moduleName: String? = null, val isLibrary: Boolean = false)

/** How to look a path up. */
class PathQuery(val searchInLibs: Boolean = true, val searchInArtifacts: Boolean = true, val useHtaccess: Boolean = true, val useVfs: Boolean = false)

/** Finds a path under a root folder. */
interface FileResolver {
  fun resolve(path: String, root: VirtualFile, moduleName: String? = null, isLibrary: Boolean = false, pathQuery: PathQuery): PathInfo?
}

abstract class WebServerRootsProvider {
  abstract fun resolve(path: String, project: Project, resolver: FileResolver, pathQuery: PathQuery): PathInfo?
  abstract fun getPathInfo(file: VirtualFile, project: Project): PathInfo?

  companion object {
    val EP_NAME = ExtensionPointName<WebServerRootsProvider>("org.jetbrains.webServerRootsProvider")
  }
}

/** A provider whose paths have no prefix naming the project. */
abstract class PrefixlessWebServerRootsProvider : WebServerRootsProvider()
