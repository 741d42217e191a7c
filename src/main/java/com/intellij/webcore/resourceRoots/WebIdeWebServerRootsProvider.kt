/*
 * Maps built-in web server paths to files in a project's configured web resource directories, and
 * maps files back to path info, but only in WebStorm or PhpStorm. In other IDEs both directions
 * return null, and they also return null when the project has no resource configuration or nothing
 * matches.
 */
package com.intellij.webcore.resourceRoots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PlatformUtils
import org.jetbrains.builtInWebServer.FileResolver
import org.jetbrains.builtInWebServer.PathInfo
import org.jetbrains.builtInWebServer.PathQuery
import org.jetbrains.builtInWebServer.PrefixlessWebServerRootsProvider

internal class WebIdeWebServerRootsProvider : PrefixlessWebServerRootsProvider() {
  /**
   * A null result means this provider does not resolve the path.
   */
  override fun resolve(path : String, project : Project, resolver : FileResolver, pathQuery: PathQuery) : PathInfo? {
    if (!isWebStormOrPhpStorm()) return null

    return resolveInResourceDirectories(path, project, resolver, pathQuery)
  }

  private fun isWebStormOrPhpStorm() = PlatformUtils.isWebStorm() || PlatformUtils.isPhpStorm()

  override fun getPathInfo(file : VirtualFile, project : Project) : PathInfo? {
    if (!isWebStormOrPhpStorm()) return null

    val resourceDirectories = WebResourcesPathsConfiguration.getInstance(project)?.resourceDirectories
    // The true argument makes the ancestor check strict, so a resource directory itself does not
    // match, only files beneath it; the first containing directory in configuration order becomes
    // the root.
    val root = resourceDirectories?.firstOrNull { VfsUtilCore.isAncestor(it, file, true) } ?: return null
    return PathInfo(null, file, root)
  }

    /**
     * Tries directories in configuration order and returns the first hit, so when two directories
     * hold the same relative path the earlier one wins.
     */
    private fun resolveInResourceDirectories(path : String, project : Project, resolver : FileResolver, pathQuery : PathQuery) : PathInfo? {
    val configuration = WebResourcesPathsConfiguration.getInstance(project) ?: return null
    for (directory in configuration.resourceDirectories) {
      resolver.resolve(path, directory, pathQuery = pathQuery)?.let { return it }
    }

    return null
  }
}
