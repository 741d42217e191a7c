// Stand-in for the host platform's virtual file of the local file system: reads and writes the disk at once.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class LocalVirtualFile internal constructor(private val fs: LocalFileSystem, @Volatile private var file: Path) : NewVirtualFile() {
  @Volatile private var stamp = 0L

  override fun getName(): String = file.fileName?.toString() ?: file.toString()
  override fun getFileSystem() = fs
  override fun getPath(): String = file.toString().replace('\\', '/')
  override fun isWritable() = Files.isWritable(file)
  override fun isDirectory() = Files.isDirectory(file)
  override fun isValid() = Files.exists(file)
  override fun isInLocalFileSystem() = true
  override fun getParent(): VirtualFile? = file.parent?.let { fs.findFile(it) }
  override fun getChildren(): Array<VirtualFile> =
    if (!isDirectory) EMPTY_ARRAY
    else Files.list(file).use { s -> s.sorted().map { fs.findFile(it) }.toList().filterNotNull().toTypedArray() }
  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)
  override fun getInputStream(): InputStream = Files.newInputStream(file)
  override fun getTimeStamp() = if (isValid) Files.getLastModifiedTime(file).toMillis() else 0
  override fun getLength() = if (isValid && !isDirectory) Files.size(file) else 0
  override fun getModificationStamp() = stamp
  override fun toNioPath(): Path = file
  /** On the UI thread the watched roots are refreshed (see LocalFileSystem.refresh), then [postRunnable] runs. */
  override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
    if (java.awt.EventQueue.isDispatchThread()) fs.refresh(asynchronous)
    postRunnable?.run()
  }

  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream =
    object : ByteArrayOutputStream() {
      override fun close() {
        changeWithEvent(com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent(requestor, this@LocalVirtualFile)) {
          Files.write(file, toByteArray())
          stamp = if (newModificationStamp >= 0) newModificationStamp else stamp + 1
        }
      }
    }

  /** Applies [change] with [event] told to the file listeners around it. */
  private fun <T> changeWithEvent(event: com.intellij.openapi.vfs.newvfs.events.VFileEvent, change: () -> T): T =
    com.intellij.openapi.vfs.VirtualFileManager.getInstance().applyChange(listOf(event), change).also { fs.changedThroughVfs() }

  override fun createChildData(requestor: Any?, name: String): VirtualFile {
    val child = file.resolve(name)
    if (Files.exists(child)) throw IOException("$child already exists")
    changeWithEvent(com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent(requestor, this, name, false)) { Files.createFile(child) }
    return fs.findFile(child) ?: throw IOException("Cannot create $child")
  }

  override fun createChildDirectory(requestor: Any?, name: String): VirtualFile {
    val child = file.resolve(name)
    if (!Files.exists(child)) changeWithEvent(com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent(requestor, this, name, true)) { Files.createDirectories(child) }
    return fs.findFile(child) ?: throw IOException("Cannot create $child")
  }

  override fun rename(requestor: Any?, newName: String) =
    changeWithEvent(com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent(requestor, this, PROP_NAME, name, newName)) { moveTo(file.resolveSibling(newName)) }

  override fun move(requestor: Any?, newParent: VirtualFile) {
    val oldParent = parent ?: throw IOException("Cannot move a root")
    changeWithEvent(com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent(requestor, this, oldParent, newParent)) { moveTo(newParent.toNioPath().resolve(name)) }
  }

  private fun moveTo(target: Path) {
    Files.move(file, target)
    fs.forget(file)
    file = target
    fs.remember(target, this)
  }

  override fun copy(requestor: Any?, newParent: VirtualFile, copyName: String): VirtualFile {
    val target = newParent.toNioPath().resolve(copyName)
    changeWithEvent(com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent(requestor, this, newParent, copyName)) {
      Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING)
    }
    return fs.findFile(target) ?: throw IOException("Cannot copy to $target")
  }

  override fun delete(requestor: Any?) = changeWithEvent(com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent(requestor, this)) {
    if (isDirectory) Files.walk(file).use { s -> s.sorted(Comparator.reverseOrder()).forEach(Files::delete) } else Files.deleteIfExists(file)
    fs.forget(file)
  }
}
