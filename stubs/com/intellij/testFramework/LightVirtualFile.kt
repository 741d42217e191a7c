// Stand-in for the host platform's LightVirtualFile: a file kept in memory only, with a name and a text.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

open class LightVirtualFile(private var name: String = "", content: CharSequence = "") : VirtualFile() {
  var content: CharSequence = content
  /** The file this one is a copy of, if any. */
  var originalFile: VirtualFile? = null
  /**
   * Starts at 0 and changes only when an output stream is closed; in the platform it starts from a
   * time counter, and setting the content also renews it.
   */
  private var stamp = 0L

  override fun getName() = name
  override fun getFileSystem(): VirtualFileSystem = LightFileSystem
  override fun getPath() = "/$name"
  override fun isWritable() = true
  override fun isDirectory() = false
  override fun isValid() = true
  override fun getParent(): VirtualFile? = null
  override fun getChildren(): Array<VirtualFile> = EMPTY_ARRAY
  override fun contentsToByteArray(): ByteArray = content.toString().toByteArray(charset)
  override fun getInputStream(): InputStream = ByteArrayInputStream(contentsToByteArray())
  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream =
    object : ByteArrayOutputStream() {
      override fun close() { content = toString(charset); stamp = newModificationStamp }
    }
  override fun getTimeStamp() = 0L
  override fun getLength() = contentsToByteArray().size.toLong()
  override fun getModificationStamp() = stamp
  override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) { postRunnable?.run() }
  override fun createChildData(requestor: Any?, name: String): VirtualFile = throw IOException("$this has no children")
  override fun createChildDirectory(requestor: Any?, name: String): VirtualFile = throw IOException("$this has no children")
  override fun rename(requestor: Any?, newName: String) { name = newName }
  override fun delete(requestor: Any?) = throw IOException("$this is not on disk")
  override fun move(requestor: Any?, newParent: VirtualFile) = throw IOException("$this is not on disk")
  override fun copy(requestor: Any?, newParent: VirtualFile, copyName: String): VirtualFile = LightVirtualFile(copyName, content)
  override fun toString() = "LightVirtualFile: $path"

  private object LightFileSystem : VirtualFileSystem() {
    override fun getProtocol() = "mock"
    override fun findFileByPath(path: String): VirtualFile? = null
    override fun refreshAndFindFileByPath(path: String): VirtualFile? = null
    override fun refresh(asynchronous: Boolean) {}
  }
}
