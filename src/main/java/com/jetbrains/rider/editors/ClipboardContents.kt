package com.jetbrains.rider.editors

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/** The clipboard content as text, null when it holds none. */
fun getStringContent(content: Transferable?): String? =
  if (content != null && content.isDataFlavorSupported(DataFlavor.stringFlavor)) content.getTransferData(DataFlavor.stringFlavor) as? String
  else null
