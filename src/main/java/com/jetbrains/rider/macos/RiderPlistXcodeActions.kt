/*
 * Supplies the plist editor with Xcode integration: it locates a plist structure-definition file
 * inside the Xcode installation and opens files in Xcode, and it reports both as available only on
 * macOS.
 */
package com.jetbrains.rider.macos

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.system.OS
import com.jetbrains.cidr.xcode.Xcode
import intellij.cidr.cocoaPlistEditor.plistEditor.PlistXcodeActions
import java.io.File

private val logger = Logger.getInstance(RiderPlistXcodeActions::class.java)

class RiderPlistXcodeActions : PlistXcodeActions() {
    override val xcodeSchemeOfSchemesFile: File?
        get() {
            if (OS.CURRENT != OS.macOS) return null
            try {
                val installation = Xcode.getInstance().installation
                // The path climbs one level out of the installation directory into its PlugIns
                // folder. A missing file, or a directory at that path, yields null.
                val file = installation.getSubFile("../PlugIns/DVTCorePlistStructDefs.dvtplugin/Contents/Resources/DVTCorePlistStructDefs.xcplugindata")
                if (file.exists() && file.isFile) {
                    return file
                }
            } catch (e: Exception) {
                // Any failure while reaching Xcode is logged as an error, and the getter falls
                // back to null instead of propagating it.
                logger.error(e)
            }

            return null
        }

    override fun isOpenFileInXcodeAvailable(): Boolean {
        return OS.CURRENT == OS.macOS
    }

    // This method does not check the OS itself; only isOpenFileInXcodeAvailable does.
    override fun openFileInXcode(file: VirtualFile) {
        Xcode.getInstance().openFileInXcode(file.path)
    }
}
