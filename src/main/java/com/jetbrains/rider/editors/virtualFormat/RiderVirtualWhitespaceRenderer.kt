/*
 * Sizes and paints an inline inlay that shows virtual spaces as a row of dots. The editor asks
 * calcWidthInPixels and calcHeightInPixels for layout, and then paint draws the dots only when
 * some caret is on the inlay's line. The width starts from the x position of the alignment anchor,
 * less the width of any inline inlays at the virtual end, plus the pixel width of
 * indentWidthInSpaces spaces in the global plain font. Each dot is drawn through CachingPainter,
 * keyed by this renderer's sentinel and the dot color.
 */
package com.jetbrains.rider.editors.virtualFormat

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.colors.FontPreferences
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.CachingPainter
import com.intellij.ui.paint.PaintUtil
import com.intellij.ui.scale.ScaleContext
import com.intellij.util.ObjectUtils
import com.jetbrains.rdclient.daemon.util.presentableName
import java.awt.Color
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Rectangle2D

/**
 * Draws the inline inlay hints that highlight the `virtual spaces` in dots.
 * [Inlay.getOffset] is the actual end
 * of the line. We should use [vfiAlignmentBaseOffset] to align to the virtual column
 * and [vfiEndOffset] to account for the inline elements overlaid by the dots.
 */
class RiderVirtualWhitespaceRenderer(
    val editor: Editor,
    val indentWidthInSpaces: Int,
    private val vfiAlignmentBaseOffset: Int,
    private val vfiEndOffset: Int,
    private val dots: Int
) : EditorCustomElementRenderer {
    /**
     * A sentinel unique to this renderer, used with dotColor as the key under which CachingPainter
     * keeps the dot image.
     */
    private val myDotCacheKey = ObjectUtils.sentinel("inlay space symbol")

    /**
     * Measures with the global scheme's plain font, not the editor's own scheme, so width and
     * height follow the global setting; throws if the component returns no metrics.
     */
    private fun getPlainFontMetrics(): FontMetrics {
        return with(EditorColorsManager.getInstance().globalScheme.getFont(EditorFontType.PLAIN)) {
            editor.contentComponent.getFontMetrics(this) ?: throw
            IllegalArgumentException("Font metrics of the font $fontName on the editor ${editor.document.presentableName()} " +
                    "are null!")
        }
    }

    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        var indent = 0
        // Let's use the alignment anchor offset to overshoot the inlay to the virtual line's end
        if (vfiAlignmentBaseOffset > 0) {
            val inlayModel = editor.inlayModel
            // Stretch the space inlay's width to the end of the current virtual line
            // Get the current offset of the virtual line's anchor and get the inline elements pixel width.
            // Offset the space inlay's width, so they are aligned.

            val virtualLineAnchorX = editor.offsetToXY(vfiAlignmentBaseOffset, true, false).x // in pixels

            // Check if we have some inline elements on the vfi's actual end offset, which might be overlaid by our
            // dot inlay. For example: virtual spaces (space inlay) are overlaid on top of the `${` expression
            val inlineInlaysInLine = inlayModel.getInlineElementsInRange(vfiEndOffset - 1, vfiEndOffset)

            // Sums the widths of inline inlays in the range ending at vfiEndOffset; an inlay with
            // no bounds counts as zero.
            val pixelSizeOfInlineInlaysAfterVfiOffset = inlineInlaysInLine.sumOf {
                inlay -> inlay.bounds?.width ?: 0
            }

            // Example: an anchor at x=120 with a 16-pixel inlay at the end gives an indent of 104;
            // with indentWidthInSpaces 2 and 8-pixel spaces, the width is 120.
            val vfiEndOffsetPixels = virtualLineAnchorX - pixelSizeOfInlineInlaysAfterVfiOffset
            indent = vfiEndOffsetPixels
        }
        return indent + getPlainFontMetrics().stringWidth(" ".repeat(indentWidthInSpaces))
    }

    override fun calcHeightInPixels(inlay: Inlay<*>) = getPlainFontMetrics().height

    private fun alignToDevicePixel(value: Double, scaleContext: ScaleContext): Float {
        val deviceInSystem = PaintUtil.devValue(1.0, scaleContext)
        // Floors the value to a device pixel and adds half a device pixel in user space, so the
        // point lands on a pixel centre; at scale 2 this adds 0.25.
        return (PaintUtil.alignToInt(value, scaleContext, PaintUtil.RoundingMode.FLOOR, null) + (1 / deviceInSystem) / 2).toFloat()
    }

    override fun paint(inlay: Inlay<*>, g: Graphics2D, targetRegion: Rectangle2D, textAttributes: TextAttributes) {
        // Takes the line of the character after the inlay's offset.
        val lineNumber = editor.document.getLineNumber(inlay.offset + 1)

        // If the caret is on the current RSRC's line, we should draw
        // the dots, so the user knows where the spaces are.
        val isInlayInTheCurrentCaretLine = editor.caretModel.allCarets.any { 
            // Let's use the caret's offset, not only the caret's line, so
            // we don't have artifacts on multiline carets
            editor.document.getLineNumber(it.offset) == lineNumber 
        }
        if (isInlayInTheCurrentCaretLine) {
            val context = ScaleContext.create()
            val dotColor = editor.colorsScheme.getColor(EditorColors.WHITESPACES_COLOR)

            // The dot diameter is the scheme font size relative to the default size, so a font
            // twice the default size gives a 2-pixel dot.
            val editorFontSize: Float = editor.colorsScheme.editorFontSize.toFloat() / FontPreferences.DEFAULT_FONT_SIZE
            // The region width is split evenly into one slot per dot; with zero dots the loop does
            // not run.
            val singleDotSpace = targetRegion.width / dots
            for (x in 0 until dots) {
                // The slot centre is the average of its left and right edges, snapped to a pixel
                // and then moved back by half a diameter; for example, width 30 with 3 dots puts
                // slot 1's centre at x+15.
                val dotOriginX = alignToDevicePixel(((targetRegion.x + x * singleDotSpace + targetRegion.x + (x + 1) * singleDotSpace) / 2.0), context) - editorFontSize / 2
                val dotOriginY = alignToDevicePixel(targetRegion.y + targetRegion.height / 2.0, context) - editorFontSize / 2

                // The lambda draws into the cached image, which is then drawn at the dot origin.
                CachingPainter.paint(g, dotOriginX, dotOriginY, editorFontSize, editorFontSize, {
                    paintDot(targetRegion, dotColor, editorFontSize, it as Graphics2D)
                }, myDotCacheKey, dotColor)
            }
        }
    }

    private fun paintDot(r: Rectangle2D, dotColor: Color?, editorFontSize: Float, g: Graphics2D) {
        // Clears the image to transparent before filling the dot at the image origin.
        g.color = Color(0, 0, 0, 0)
        g.fill(r)
        g.color = dotColor
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val dot = Ellipse2D.Float(0f, 0f, editorFontSize, editorFontSize)
        g.fill(dot)
    }
}
