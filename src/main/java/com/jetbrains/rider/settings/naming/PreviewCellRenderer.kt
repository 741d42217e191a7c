/*
 * Draws a naming rule item's cell as its preview text, coloured by selection, the item's state and
 * whether it was auto-detected. Values that are not NamingRuleItem get one shared unknown label.
 * For rule items, a shared DefaultTableCellRenderer builds the component, and this class then
 * overrides its foreground and background.
 */
package com.jetbrains.rider.settings.naming

import com.intellij.ui.JBColor
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rider.model.NamingRuleItem
import com.jetbrains.rider.model.StyleItemState
import com.jetbrains.rider.settings.RiderSettingsBundle
import com.jetbrains.rider.settings.tree.renderers.Common
import java.awt.Color
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer

internal class PreviewCellRenderer : TableCellRenderer {

    private val myDefault = DefaultTableCellRenderer()
    private val myUnknownLabel = JLabel(RiderSettingsBundle.message("label.unknown"))

    override fun getTableCellRendererComponent(
        table: JTable?,
        value: Any?,
        isSelected: Boolean,
        hasFocus: Boolean,
        row: Int,
        column: Int
    ): Component {

        if (value !is NamingRuleItem)
            return myUnknownLabel

        // Passing false for hasFocus means the default renderer never draws its focus border. A
        // missing preview shows as empty text.
        val component = myDefault.getTableCellRendererComponent(
            table,
            value.preview.valueOrDefault(""),
            isSelected,
            false,
            row,
            column
        )
        // A missing state is treated as Default, which is painted gray unless the row is selected.
        component.foreground = chooseForeground(value.state.valueOrDefault(StyleItemState.Default), isSelected, table)

        if (isSelected) {
            component.background = table!!.selectionBackground
        } else {
            // valueOrThrow needs isAutoDetected to hold a value. Auto-detected, unselected rows
            // get the highlighted background, and the later assignment leaves their text gray,
            // replacing the state colour.
            if (value.isAutoDetected.valueOrThrow) {
                component.background = Common.Resources.highlightedBackgroundColor
                component.foreground = JBColor.BLACK
                component.foreground = JBColor.GRAY
            } else {
                component.background = table!!.background
            }
        }

        return component
    }

    /**
     * Selection colours override every state. Unchanged and Modified share the table's normal
     * foreground, and Reset and Default use darker and lighter grays.
     */
    private fun chooseForeground(state: StyleItemState, selected: Boolean, table: JTable?): Color {
        if (selected)
            return table!!.selectionForeground

        return when (state) {
            StyleItemState.Default -> JBColor.GRAY
            StyleItemState.Unchanged -> UIUtil.getTableForeground()
            StyleItemState.Reset -> JBColor.DARK_GRAY
            StyleItemState.Modified -> UIUtil.getTableForeground()
        }
    }
}
