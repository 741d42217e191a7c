/*
 * Builds fixed anchoring rectangles in screen coordinates from a component's visible area, a
 * window, the mouse pointer or a relative point, and holds each in a reactive property that starts
 * with that rectangle. The component and window factories keep the visible area's size and move
 * only its top-left corner into screen space. The pointer and point factories start from a 16x16
 * box at the screen position and pass it through smartClip.
 */
package com.jetbrains.rider.services.popups.nova.layouter

import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import java.awt.Component
import java.awt.Dimension
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import javax.swing.JComponent
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities

class StaticAnchoringRect(rectangle: Rectangle) : AnchoringRect {
    /**
     * Exposes the mutable backing property itself, so whatever is set through this interface
     * becomes the anchor's value.
     */
    override val rectangle: IProperty<Rectangle>
        get() = mutableRectangle

    private val mutableRectangle = Property(rectangle)

    /**
     * A point becomes a zero-size rectangle, so (10, 20) gives x=10, y=20, width=0, height=0.
     */
    constructor(point: Point) : this(Rectangle(point, Dimension(0, 0)))

    companion object {
        // Gives the component itself when it is a JComponent, the root pane for frames and dialogs
        // that are RootPaneContainers, and otherwise null.
        private fun Component.toJComponent() = when (this) {
            is JComponent -> this
            is RootPaneContainer -> this.rootPane
            else -> null
        }

        // visibleRect is in the component's own coordinates, so only its location is converted: a
        // visible area at (0, 5) in a component whose screen origin is (100, 200) becomes (100,
        // 205) with the same size.
        fun fromComponent(component: JComponent): AnchoringRect = StaticAnchoringRect(
            component.visibleRect.apply {
                val point = location
                SwingUtilities.convertPointToScreen(point, component)
                location = point
            }
        )

        fun fromWindow(window: Window): AnchoringRect {
            val jComponent = window.toJComponent()
            return StaticAnchoringRect(
                (jComponent?.visibleRect ?: Rectangle(window.size)).apply {
                    val point = location
                    SwingUtilities.convertPointToScreen(point, jComponent ?: window)
                    location = point
                }
            )
        }

        fun fromCurrentMousePosition(): AnchoringRect {
            // The pointer becomes a 16x16 box, passed to smartClip together with the screen
            // rectangle that contains the pointer; with no pointer (a headless session) the screen's origin.
            val location = if (java.awt.GraphicsEnvironment.isHeadless()) java.awt.Point() else MouseInfo.getPointerInfo().location
            return StaticAnchoringRect(
                smartClip(
                    Rectangle(location, Dimension(16, 16)),
                    getScreenRectangle(location)
                )
            )
        }

        // Uses the same 16x16 box as the pointer factory, placed at the relative point's screen
        // position.
        fun fromPoint(point: RelativePoint): AnchoringRect {
            val screenPoint = point.screenPoint
            return StaticAnchoringRect(
                smartClip(
                    Rectangle(screenPoint, Dimension(16, 16)),
                    getScreenRectangle(screenPoint)
                )
            )
        }
    }
}
