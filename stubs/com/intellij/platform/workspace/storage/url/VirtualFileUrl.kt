// Stand-in for the host platform's workspace file urls: interned urls that know their parent and can be extended.
package com.intellij.platform.workspace.storage.url

import java.util.concurrent.ConcurrentHashMap

interface VirtualFileUrl {
  val url: String
  val fileName: String
  val presentableUrl: String
  val parent: VirtualFileUrl?
  fun append(relativePath: String): VirtualFileUrl
}

interface VirtualFileUrlManager {
  fun getOrCreateFromUrl(uri: String): VirtualFileUrl
  fun findByUrl(uri: String): VirtualFileUrl?
  fun fromPath(path: String): VirtualFileUrl = getOrCreateFromUrl("file://" + path.replace('\\', '/'))
}

/** Urls are kept as "protocol://path" with '/' separators and no trailing '/' (except the root "/"). */
class VirtualFileUrlManagerImpl : VirtualFileUrlManager {
  private val urls = ConcurrentHashMap<String, VirtualFileUrlImpl>()

  override fun getOrCreateFromUrl(uri: String): VirtualFileUrl {
    val normalized = normalize(uri)
    return urls.computeIfAbsent(normalized) { VirtualFileUrlImpl(it, this) }
  }

  override fun findByUrl(uri: String): VirtualFileUrl? = urls[normalize(uri)]

  private fun normalize(uri: String): String {
    val sep = uri.indexOf("://")
    val protocol = if (sep >= 0) uri.substring(0, sep) else "file"
    var path = (if (sep >= 0) uri.substring(sep + 3) else uri).replace('\\', '/')
    while (path.contains("//")) path = path.replace("//", "/")
    if (path.length > 1 && path.endsWith("/")) path = path.dropLast(1)
    return "$protocol://$path"
  }
}

class VirtualFileUrlImpl internal constructor(override val url: String, private val manager: VirtualFileUrlManager) : VirtualFileUrl {
  private val protocolEnd = url.indexOf("://") + 3
  private val path: String get() = url.substring(protocolEnd)

  override val fileName: String get() = path.substringAfterLast('/')

  override val presentableUrl: String get() = path

  override val parent: VirtualFileUrl?
    get() {
      val p = path
      val slash = p.lastIndexOf('/')
      if (slash < 0 || p == "/") return null
      val parentPath = if (slash == 0) "/" else p.substring(0, slash)
      if (parentPath.isEmpty()) return null
      return manager.getOrCreateFromUrl(url.substring(0, protocolEnd) + parentPath)
    }

  override fun append(relativePath: String): VirtualFileUrl {
    val base = if (path.endsWith("/")) url else "$url/"
    return manager.getOrCreateFromUrl(base + relativePath.trimStart('/'))
  }


  override fun equals(other: Any?): Boolean = other is VirtualFileUrl && other.url == url
  override fun hashCode(): Int = url.hashCode()
  override fun toString(): String = url
}
