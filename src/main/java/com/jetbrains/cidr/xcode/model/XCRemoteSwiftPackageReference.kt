/*
 * Exposes a remote Swift package reference's repository URL and its requirement dictionary, which
 * is empty when the attribute is absent.
 */
package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.xcode.Dictionary

class XCRemoteSwiftPackageReference(projectFile: PBXProjectFile) : PBXReference(projectFile) {

  val repositoryURL get() = getString("repositoryURL")

  val requirement: Dictionary get() = getDictionary("requirement", Dictionary.EMPTY_DICTIONARY)

  /**
   * Uses the last URL segment without .git, so a URL ending in /org/Pkg.git gives "Pkg".
   */
  override fun getComment(): String? = repositoryURL?.split("/")?.lastOrNull()?.removeSuffix(".git")?.let {
    "XCRemoteSwiftPackageReference \"$it\""
  } ?: super.getComment()
}
