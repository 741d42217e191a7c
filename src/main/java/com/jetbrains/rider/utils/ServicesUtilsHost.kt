/*
 * When the model extension is created, wires its protocol signals to IDE actions: text received on
 * setTextToClipboard goes to the system clipboard, and a path string received on locateFile is
 * revealed in the system file manager. The reveal action's display name is published back through
 * locateActionName.
 */
package com.jetbrains.rider.utils

import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.ide.CopyPasteManager
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.ServicesUtils
import java.awt.datatransfer.StringSelection
import java.nio.file.Path

class ServicesUtilsHost : RootExtListener<ServicesUtils> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: ServicesUtils) {
        // Both subscriptions end with the given lifetime.
        model.setTextToClipboard.advise(lifetime) {
            thisLogger().trace("Setting text to clipboard: $it")
            CopyPasteManager.getInstance().setContents(StringSelection(it))
        }
        model.locateActionName.set(RevealFileAction.getActionName())
        model.locateFile.advise(lifetime) {
            RevealFileAction.openFile(Path.of(it))
        }
    }
}
