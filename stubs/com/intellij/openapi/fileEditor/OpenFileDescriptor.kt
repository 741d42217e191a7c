// Stand-in for the host platform's OpenFileDescriptor: a file of a project to open, with the offset to put the caret at (-1 for none).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int)
