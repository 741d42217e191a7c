// Stand-in for the host client's element of a backend-built file structure: stands for one backend structure node.
package com.jetbrains.rdclient.fileStructure

import com.jetbrains.rd.ide.model.FileStructureNode

class ProtocolFileStructureFakePsiElement(val node: FileStructureNode) {
  override fun toString(): String = node.name
}
