// Stand-in for the host platform's VfsUtilCore: virtual-file path helpers and a recursive walk.
package com.intellij.openapi.vfs

import java.io.File

open class VfsUtilCore {
  companion object {
    /** Whether [ancestor] is [file] itself (unless [strict]) or a folder above it. */
    @JvmStatic
    fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean {
      var current: VirtualFile? = if (strict) file.parent else file
      while (current != null) {
        if (current == ancestor || current.path == ancestor.path) return true
        current = current.parent
      }
      return false
    }

    @JvmStatic
    fun isAncestor(ancestor: File, file: File, strict: Boolean): Boolean {
      val a = ancestor.absoluteFile.toPath().normalize()
      val f = file.absoluteFile.toPath().normalize()
      return f.startsWith(a) && !(strict && f == a)
    }

    @JvmStatic
    fun virtualToIoFile(file: VirtualFile): File = File(file.path)

    @JvmStatic
    fun pathToUrl(path: String): String = "file://" + path.replace('\\', '/')

    @JvmStatic
    fun urlToPath(url: String): String = url.substringAfter("://")

    @JvmStatic
    fun loadBytes(file: VirtualFile): ByteArray = file.contentsToByteArray()

    @JvmStatic
    fun loadText(file: VirtualFile): String = String(file.contentsToByteArray(), file.charset)

    @JvmStatic
    fun getRelativePath(file: VirtualFile, ancestor: VirtualFile, separator: Char): String? =
      getRelativePath(file, ancestor)?.replace('/', separator)

    @JvmStatic
    fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? =
      if (isAncestor(ancestor, file, false)) file.path.removePrefix(ancestor.path).trimStart('/') else null

    /** Visits [file] and everything under it, depth first, while the visitor says to go on. */
    @JvmStatic
    fun visitChildrenRecursively(file: VirtualFile, visitor: VirtualFileVisitor<*>): VirtualFileVisitor.Result {
      if (visitor.visitFileEx(file).skipChildren) return VirtualFileVisitor.SKIP_CHILDREN
      // Each child's result is dropped here, so a skipToParent answer does not cut the walk short
      // as it does in the platform, and folders reached through symbolic links are entered
      // whatever options the visitor was made with.
      if (file.isDirectory) for (child in file.children) visitChildrenRecursively(child, visitor)
      visitor.afterChildrenVisited(file)
      return VirtualFileVisitor.CONTINUE
    }
  }
}

object VfsUtil {
  /**
   * The refreshIfNeeded flag is ignored here; the lookup reads the disk on every call anyway.
   */
  @JvmStatic
  fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(file)

  @JvmStatic
  fun findFile(file: java.nio.file.Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFile(file)

  @JvmStatic
  fun virtualToIoFile(file: VirtualFile): File = VfsUtilCore.virtualToIoFile(file)

  @JvmStatic
  fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean = VfsUtilCore.isAncestor(ancestor, file, strict)

  @JvmStatic
  fun collectChildrenRecursively(root: VirtualFile): List<VirtualFile> {
    val result = ArrayList<VirtualFile>()
    VfsUtilCore.visitChildrenRecursively(root, object : VirtualFileVisitor<Any>() {
      override fun visitFile(file: VirtualFile): Boolean {
        result.add(file)
        return true
      }
    })
    return result
  }
}
