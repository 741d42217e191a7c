/*
 * Draws a before-and-after diagram of a signature change: the old items on a top row at a baseline
 * of one font size, the new items on a lower row at five font sizes, and arrows linking old items
 * to new ones. Each item list is a tree whose root is its last element; a node's children are
 * indices into the same list. At construction the control marks bordered items and then measures
 * both trees, caching widths in myMeasurements. During painting, paintItem records each item's
 * left x in myStarts, and drawArrows then reads both maps. Every map key is a pair of (is the item
 * from the old list, its index).
 */
package com.jetbrains.rider.refactorings.Pages

import com.intellij.icons.AllIcons
import com.intellij.util.IconUtil
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.refactorings.ApplyChangeSignatureModel
import com.jetbrains.rider.model.refactorings.ChangeSignatureArrows
import com.jetbrains.rider.model.refactorings.ChangeSignatureItem
import com.jetbrains.rider.model.refactorings.ChangeSignatureState
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import java.awt.geom.AffineTransform
import java.util.HashMap
import java.util.HashSet
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.UIManager
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class ApplyChangeSignaturePage : ViewBinder<ApplyChangeSignatureModel> {
    /**
     * Each call builds a new control; the control reads the model when it is built and on every
     * paint.
     */
    override fun bind(viewModel: ApplyChangeSignatureModel, lifetime: Lifetime): JComponent {
        return ApplyChangeSignatureControl(viewModel)
    }

    class ApplyChangeSignatureControl(private val pageModel: ApplyChangeSignatureModel): JPanel() {
        private val myFont = JBUI.Fonts.label()
        private val myBoldFont = JBUI.Fonts.label().asBold()
        private var myMinimumWidth = 0
        /**
         * Holds the pixel width of each item, including border and icon padding, as filled by
         * measureItem; an unmeasured item counts as width 0.
         */
        private val myMeasurements = HashMap<Pair<Boolean, Int>, Int>()
        /**
         * Holds the left x of each item from the latest paint, so arrow positions follow the
         * layout that paintItem last produced.
         */
        private val myStarts = HashMap<Pair<Boolean, Int>, Int>()
        /**
         * An item gets a rounded border if its state is not Normal or if it is an endpoint of any
         * arrow.
         */
        private val myBorderedItems = HashSet<Pair<Boolean, Int>>()
        /**
         * The icon scale factor grows with font size: with a 12 px font and a UI scale of 1 it is
         * 0.75 * 12 / 1 / 12 = 0.75.
         */
        private val myAddedIcon: Icon = IconUtil.scale(AllIcons.General.Add, 0.75 * myFont.size/ JBUI.scale( 1f)/12)
        private val myRemovedIcon: Icon = IconUtil.scale(AllIcons.General.Remove, 0.75 * myFont.size/ JBUI.scale( 1f)/12)
        init {
            // The height is six font sizes; the placeholder width of 1 is replaced by
            // updateMinimumWidth.
            size = JBUI.size(1, myFont.size * 6)
            for ((oldIndex, item) in pageModel.oldItems.withIndex())
                if (item.state != ChangeSignatureState.Normal )
                    myBorderedItems.add(Pair(true, oldIndex))
            for ((newIndex, item) in pageModel.newItems.withIndex())
                if (item.state != ChangeSignatureState.Normal )
                    myBorderedItems.add(Pair(false, newIndex))
            for (arrows in pageModel.arrows) {
                myBorderedItems.add(Pair(true, arrows.from))
                myBorderedItems.add(Pair(false, arrows.to))
            }
            // This must run after myBorderedItems is filled, because measureItem's padding depends
            // on isBordered.
            updateMinimumWidth()
        }

        override fun paintComponent(g: Graphics?) {
            super.paintComponent(g)
            if (g == null)
                return
            if(g is Graphics2D) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g.stroke = BasicStroke(JBUI.scale( 1f))
            }
            // The root is the last index, centered horizontally: with a minimum width of 300 and a
            // root width of 200, it starts at x = 50. Both lists must be non-empty.
            paintItem(g, pageModel.oldItems.lastIndex, pageModel.oldItems, myMinimumWidth / 2 - (myMeasurements[Pair(true, pageModel.oldItems.lastIndex)] ?: 0) / 2, myFont.size)
            paintItem(g, pageModel.newItems.lastIndex, pageModel.newItems, myMinimumWidth / 2 - (myMeasurements[Pair(false, pageModel.newItems.lastIndex)] ?: 0) / 2, myFont.size * 5)
            // Arrows are drawn after both rows so that myStarts holds this paint's positions.
            drawArrows(g, pageModel.arrows)
        }

        private fun drawArrows(g: Graphics, arrows: MutableList<ChangeSignatureArrows>) {
            g.color = Color.BLUE
            for (arrow in arrows) {
                val from = Pair(true, arrow.from)
                val to = Pair(false, arrow.to)
                val fromStart = myStarts[from] ?: 0
                val toStart = myStarts[to] ?: 0
                val fromWidth = myMeasurements[from] ?: 0
                val toWidth = myMeasurements[to] ?: 0
                val x1 = fromStart + fromWidth / 2
                // Each arrow runs from a third of a font size below the old baseline to the top of
                // the new row; with a 12 px font that is from y = 16 to y = 48.
                val y1 = myFont.size + (myFont.size / 3)
                val x2 = toStart + toWidth / 2
                val y2 = myFont.size * 5 - myFont.size
                g.drawLine(x1, y1, x2, y2)
                drawArrowHead(g, x2, y2, atan2(y2 - y1 * 1.0, x2 - x1 * 1.0), JBUI.scale( 4))
            }
            // With no arrows, a thicker vertical arrow in the label color points down the center,
            // from 1.5 to 3.5 font sizes.
            if (arrows.isEmpty()) {
                if (g is Graphics2D)
                    g.stroke = BasicStroke(JBUI.scale( 2f))
                g.color = UIManager.getColor("Label.foreground")
                g.drawLine(myMinimumWidth / 2, myFont.size * 3 / 2, myMinimumWidth / 2, myFont.size * 7 / 2)
                drawArrowHead(g, myMinimumWidth / 2, myFont.size * 7 / 2, PI / 2.0, JBUI.scale( 4))
            }
        }

        /**
         * Both barbs are drawn back from the tip at 15 degrees (PI/12) on each side of the
         * direction; for angle PI/2 (pointing down) they end about 0.97 * length above the tip and
         * 0.26 * length to either side.
         */
        private fun drawArrowHead(g: Graphics, x: Int, y: Int, angle: Double, length: Int) {
            val x1 = x - cos(angle + PI / 12) * length
            val y1 = y - sin(angle + PI / 12) * length
            val x2 = x - cos(angle - PI / 12) * length
            val y2 = y - sin(angle - PI / 12) * length
            g.drawLine(x, y, x1.toInt(), y1.toInt())
            g.drawLine(x, y, x2.toInt(), y2.toInt())
        }

        override fun getMinimumSize(): Dimension {
            return Dimension(myMinimumWidth, myFont.size * 6)
        }

        override fun getPreferredSize(): Dimension {
            // The preferred size equals the minimum size, so the diagram keeps its measured size.
            return minimumSize
        }

        /**
         * Paints the item recursively and returns its cached width, so a parent can advance x past
         * each child in turn.
         */
        private fun paintItem(g: Graphics, index: Int, items: MutableList<ChangeSignatureItem>, xPos: Int, yPos: Int): Int {
            myStarts[Pair(items === pageModel.oldItems, index)] = xPos
            val item = items[index]
            val bordered = isBordered(index, items)
            // The shift of two thirds of a font size is half of the 4/3 border padding that
            // measureItem adds, which centers the content inside the border.
            var x = xPos + if (bordered) myFont.size * 2 / 3 else 0
            if (item.state == ChangeSignatureState.Added)
                    myAddedIcon.paintIcon(this, g, x, yPos - myFont.size * 5 / 6)
            if (item.state == ChangeSignatureState.Removed)
                myRemovedIcon.paintIcon(this, g, x, yPos - myFont.size * 5 / 6)
            if (item.state != ChangeSignatureState.Normal)
                // This moves past the icon. measureItem reserved 4/3 of a font size for it,
                // leaving a small gap.
                x += myFont.size
            if (item.children.isEmpty()) {
                g.font = if (item.isBold) myBoldFont else myFont
                g.color =  if (item.isChanged) Color.BLUE else UIManager.getColor("Label.foreground")
                g.drawString(item.text, x, yPos)
            } else {
                // Children are laid out left to right, each starting where the previous child's
                // measured width ends.
                for (number in item.children)
                    x += paintItem(g, number.toInt(), items, x, yPos)
            }
            val width = myMeasurements[Pair(items === pageModel.oldItems, index)] ?: 0
            if (width > 0 && bordered) {
                val color = when (item.state) {
                    ChangeSignatureState.Normal -> Color.BLUE
                    ChangeSignatureState.Added -> Color.GREEN
                    ChangeSignatureState.Removed -> Color.RED
                }
                g.color = color
                // The border's top is one font size above the baseline and it is 4/3 font sizes
                // high; with a 12 px font that is baseline - 12, height 16, corner arcs 16.
                g.drawRoundRect(xPos, yPos - myFont.size, width, myFont.size * 4 / 3, myFont.size * 4 / 3, myFont.size * 4 / 3)
            }
            return width
        }

        private fun updateMinimumWidth() {
            // The context uses the identity transform, with antialiasing and fractional metrics
            // on.
            val context = FontRenderContext(AffineTransform.getRotateInstance(0.0), true, true)
            myMinimumWidth = max(
                    measureItem(context, pageModel.oldItems.lastIndex, pageModel.oldItems),
                    measureItem(context, pageModel.newItems.lastIndex, pageModel.newItems))
            size = preferredSize;
        }

        private fun isBordered(index: Int, items: MutableList<ChangeSignatureItem>): Boolean {
            return myBorderedItems.contains(Pair(items === pageModel.oldItems, index))
        }

        private fun measureItem(frc: FontRenderContext, index: Int, items: MutableList<ChangeSignatureItem>): Int {
            val item = items[index]
            // Padding is 4/3 of a font size for a border plus 4/3 for a state icon; a bordered
            // Added leaf with a 12 px font gets 16 + 16 = 32 px beyond its text width.
            val padding = (if (isBordered(index, items)) myFont.size * 4 / 3 else 0) + if (item.state != ChangeSignatureState.Normal) myFont.size*4/3 else 0
            if (item.children.isEmpty()) {
                val width = ((if (item.isBold) myBoldFont else myFont).getStringBounds(item.text, frc).width.toInt()) + padding
                myMeasurements[Pair(items === pageModel.oldItems, index)] = width
                return width
            } else {
                // A parent's width is the sum of its children's widths, each with its own padding,
                // plus the parent's own padding; the recursion caches every node.
                val res = item.children.map {measureItem(frc, it.toInt(), items)}.sum() + padding
                myMeasurements[Pair(items === pageModel.oldItems, index)] = res
                return res
            }
        }
    }
}
