// Stand-in for the host platform's EncodingProjectManagerImpl: a project's encoding options (whether new UTF-8 files get a BOM), read from its encodings.xml.
package com.intellij.openapi.vfs.encoding

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap

/** Keeps the charsets set for files and folders; a change is told on the bus as the file's "encoding" property. */
@Service(Service.Level.PROJECT)
class EncodingProjectManagerImpl(val project: Project) : EncodingProjectManager() {
  var addBOMForNewUtf8Files: Boolean = false

  private val mappings = ConcurrentHashMap<VirtualFile, Charset>()
  private var defaultCharsetName: String = ""

  /** The charsets set for files and folders. */
  val allMappings: Map<VirtualFile, Charset> get() = HashMap(mappings)

  override val defaultCharset: Charset
    get() = if (defaultCharsetName.isEmpty()) StandardCharsets.UTF_8 else Charset.forName(defaultCharsetName)

  fun setDefaultCharsetName(name: String) {
    val old = defaultCharset
    defaultCharsetName = name
    project.messageBus.syncPublisher(EncodingManagerListener.ENCODING_MANAGER_CHANGES).propertyChanged(null, "defaultFilesEncoding", old, defaultCharset)
  }

  /** The charset set for the file or the nearest folder above it (with [useParentDefaults]). */
  override fun getEncoding(virtualFile: VirtualFile?, useParentDefaults: Boolean): Charset? {
    var current = virtualFile
    while (current != null) {
      mappings[current]?.let { return it }
      if (!useParentDefaults) return null
      current = current.parent
    }
    return null
  }

  override fun setEncoding(virtualFileOrDir: VirtualFile?, charset: Charset?) {
    if (virtualFileOrDir == null) {
      if (charset != null) setDefaultCharsetName(charset.name())
      return
    }
    val old = mappings[virtualFileOrDir]
    if (charset == null) mappings.remove(virtualFileOrDir) else mappings[virtualFileOrDir] = charset
    if (charset != null && !virtualFileOrDir.isDirectory) virtualFileOrDir.setCharset(charset)
    val event = VFilePropertyChangeEvent(this, virtualFileOrDir, "encoding", old, charset)
    com.intellij.openapi.application.ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(listOf(event))
  }

  fun shouldAddBOMForNewUtf8File(): Boolean = addBOMForNewUtf8Files

  // the encodings kept with the solution (.idea/.idea.<name>/.idea/encodings.xml): <file url="file://$PROJECT_DIR$/a/b.cs" charset=".."/>, url PROJECT the default
  init {
    val xml = project.basePath?.let { java.io.File(it, ".idea/.idea.${project.name}/.idea/encodings.xml") }?.takeIf { it.isFile }
    val files = xml?.let { javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).getElementsByTagName("file") }
    for (i in 0 until (files?.length ?: 0)) {
      val element = files!!.item(i) as org.w3c.dom.Element
      val url = element.getAttribute("url")
      // an unknown charset name is left out, as the host does, and the other entries still count
      val charset = runCatching { Charset.forName(element.getAttribute("charset")) }.getOrNull()
        ?: continue.also { com.intellij.openapi.diagnostic.Logger.getInstance(EncodingProjectManagerImpl::class.java).warn("Unknown charset '${element.getAttribute("charset")}' in $xml") }
      if (url == "PROJECT") defaultCharsetName = charset.name()
      else com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(url.removePrefix("file://").replace("\$PROJECT_DIR\$", project.basePath!!))?.let { mappings[it] = charset }
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): EncodingProjectManagerImpl? = project.getService(EncodingProjectManagerImpl::class.java)
  }
}
