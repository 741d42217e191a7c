// Stand-in for the host platform's documentation popup state: whether a project shows a documentation popup now.
package com.intellij.lang.documentation.ide.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

private val DOCUMENTATION_POPUP_VISIBLE = Key.create<Boolean>("documentation.popup.visible")

fun isDocumentationPopupVisible(project: Project): Boolean = project.getUserData(DOCUMENTATION_POPUP_VISIBLE) == true

/** Records whether the project shows a documentation popup. */
fun setDocumentationPopupVisible(project: Project, visible: Boolean) = project.putUserData(DOCUMENTATION_POPUP_VISIBLE, visible)
