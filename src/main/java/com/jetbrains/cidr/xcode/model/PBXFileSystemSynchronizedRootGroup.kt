/*
 * Models a root group whose contents are not listed as children in the project data. It reports no
 * children, declares itself synchronized and not virtual, and rejects appendChild with
 * UnsupportedOperationException. Its exception sets are resolved from the exceptions attribute on
 * each access.
 */
package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.xcode.pbxproj.ObjectReference

/**
 * Represents isa = PBXFileSystemSynchronizedRootGroup in Xcode project data.
 */
class PBXFileSystemSynchronizedRootGroup(file: PBXProjectFile) : PBXGroup(file) {
  override fun accept(visitor: PbxObjectVisitor) = visitor.visitSynchronizedRootGroup(this)

  val exceptionSets: List<PBXFileSystemSynchronizedBuildFileExceptionSet>
    get() = resolveAttributeList("exceptions", PBXFileSystemSynchronizedBuildFileExceptionSet::class.java)

  override fun getChildren(): List<PBXReference> = emptyList()

  override fun isSynchronizedRootGroup() = true

  override fun isVirtual() = false

  override fun appendChild(reference: ObjectReference) {
    throw UnsupportedOperationException("Cannot add children to synchronized root group")
  }
}
