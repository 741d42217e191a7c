// Stand-in for the host's protocol dialogs: a dialog the backend asked for, shown (modal) until the user closes it.
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.ui.DialogWrapper

fun showProtocolBasedDialog(dialog: DialogWrapper) {
  dialog.show()
}
