package com.jetbrains.rider.settings.naming

import com.jetbrains.rider.model.NamingRuleItem
import javax.swing.tree.DefaultMutableTreeNode

/** A row of the naming rules tree: one rule item the backend sent. */
class NamingTreeNode(val model: NamingRuleItem) : DefaultMutableTreeNode(model, false)
