/*
 * Copies a tree node's checked state into the enabled property of its GenerateWindowElementModel;
 * nodes holding any other object are ignored.
 */
package com.jetbrains.rider.refactorings.Pages

import com.intellij.ui.CheckboxTreeListener
import com.intellij.ui.CheckedTreeNode
import com.jetbrains.rider.model.refactorings.GenerateWindowElementModel

class EnabledStateSyncListener : CheckboxTreeListener {
    override fun nodeStateChanged(node: CheckedTreeNode) {
        val nodeModel = node.userObject

        if (nodeModel is GenerateWindowElementModel) {
            // Setting only on a difference avoids redundant updates; an unset value (null) always
            // differs, so it gets set.
            if (nodeModel.enabled.valueOrNull != node.isChecked)
                nodeModel.enabled.set(node.isChecked)
        }
    }
}
