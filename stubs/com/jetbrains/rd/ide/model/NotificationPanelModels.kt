// Stand-in for the host's protocol models of the notification panels the backend shows above an editor.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.ISignal

/** A link of a panel: its text, whether the intention menu shows it too, whether a click closes the panel. */
abstract class NotificationPanelHyperlinkModel(val text: String, val showInIntentionMenu: Boolean, val closeAfterClick: Boolean) : RdBindableBase()

/** A link that opens the settings page [configurableId]. */
class NotificationPanelOpenSettingsHyperlinkModel(text: String, showInIntentionMenu: Boolean, closeAfterClick: Boolean, val configurableId: String) :
  NotificationPanelHyperlinkModel(text, showInIntentionMenu, closeAfterClick) {
  override fun deepClone() = NotificationPanelOpenSettingsHyperlinkModel(text, showInIntentionMenu, closeAfterClick, configurableId)
}

/** A link whose click is told to the backend ([clicked]). */
class NotificationPanelCallbackHyperlinkModel private constructor(text: String, showInIntentionMenu: Boolean, closeAfterClick: Boolean, private val _clicked: RdSignal<Unit>) :
  NotificationPanelHyperlinkModel(text, showInIntentionMenu, closeAfterClick) {
  constructor(text: String, showInIntentionMenu: Boolean, closeAfterClick: Boolean) : this(text, showInIntentionMenu, closeAfterClick, RdSignal(FrameworkMarshallers.Void))

  val clicked: ISignal<Unit> get() = _clicked

  init {
    bindableChildren.add("clicked" to _clicked)
  }

  override fun deepClone() = NotificationPanelCallbackHyperlinkModel(text, showInIntentionMenu, closeAfterClick)
}

/** A panel: its message and links. Goes as its id, the message and the links (each with its kind and id). */
class NotificationPanelModel(val message: String, val links: Array<NotificationPanelHyperlinkModel>) : RdBindableBase() {
  init {
    links.forEachIndexed { i, link -> bindableChildren.add("links[$i]" to link) }
  }

  override fun deepClone() = NotificationPanelModel(message, links.map { it.deepClone() as NotificationPanelHyperlinkModel }.toTypedArray())

  companion object : ISerializer<NotificationPanelModel> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): NotificationPanelModel {
      val id = RdId.read(buffer)
      val message = buffer.readString()
      val links = Array(buffer.readInt()) {
        val linkId = RdId.read(buffer)
        val settings = buffer.readBoolean()
        val text = buffer.readString()
        val show = buffer.readBoolean()
        val close = buffer.readBoolean()
        (if (settings) NotificationPanelOpenSettingsHyperlinkModel(text, show, close, buffer.readString())
         else NotificationPanelCallbackHyperlinkModel(text, show, close)).withId(linkId)
      }
      return NotificationPanelModel(message, links).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NotificationPanelModel) {
      value.rdid.write(buffer)
      buffer.writeString(value.message)
      buffer.writeInt(value.links.size)
      for (link in value.links) {
        link.rdid.write(buffer)
        buffer.writeBoolean(link is NotificationPanelOpenSettingsHyperlinkModel)
        buffer.writeString(link.text)
        buffer.writeBoolean(link.showInIntentionMenu)
        buffer.writeBoolean(link.closeAfterClick)
        if (link is NotificationPanelOpenSettingsHyperlinkModel) buffer.writeString(link.configurableId)
      }
    }
  }
}
