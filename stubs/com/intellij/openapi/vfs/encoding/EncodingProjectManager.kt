// Stand-in for the host platform's encoding manager of a project: the default charset and the charsets set for files and folders.
package com.intellij.openapi.vfs.encoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.nio.charset.Charset
import java.util.EventListener

abstract class EncodingProjectManager {
  abstract val defaultCharset: Charset
  abstract fun getEncoding(virtualFile: VirtualFile?, useParentDefaults: Boolean): Charset?
  abstract fun setEncoding(virtualFileOrDir: VirtualFile?, charset: Charset?)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): EncodingProjectManager? = EncodingProjectManagerImpl.getInstance(project)
  }
}

interface EncodingManagerListener : EventListener {
  fun propertyChanged(document: Document?, propertyName: String, oldValue: Any?, newValue: Any?)

  companion object {
    @JvmField
    val ENCODING_MANAGER_CHANGES: Topic<EncodingManagerListener> = Topic(EncodingManagerListener::class.java, Topic.BroadcastDirection.NONE)
  }
}
