/*
 * Comments a local Swift package reference with its relativePath, or with the inherited comment
 * when that is absent.
 */
package com.jetbrains.cidr.xcode.model

class XCLocalSwiftPackageReference(projectFile: PBXProjectFile) : PBXReference(projectFile) {

  val relativePath get() = getString("relativePath")

  override fun getComment(): String? = relativePath?.let { "XCLocalSwiftPackageReference \"$relativePath\"" } ?: super.getComment()
}
