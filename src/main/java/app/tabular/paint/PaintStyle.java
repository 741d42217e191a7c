package app.tabular.paint;

import app.nodes.GraphObject;
import app.nodes.PenStroke;

import java.awt.Color;
import java.awt.Stroke;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 画笔的基本样式和颜色配置信息
 */
public class PaintStyle implements Externalizable, NodePainter {
    
    private Color color;
    private Color borderColor;
    private Color highlightColor;
    private Color highlightBorderColor;

    /* 画笔 */
    private PenStroke stroke;
    private PenStroke borderStroke;
    
    /**
     * 构造实例, 所有值为 null
     */
    public PaintStyle() {
        // All six values stay null until they are set or read in.
        this(null, null, null, null, null, null);
    }
    
    /**
     * 构造一个特殊实例
     * @param borderStroke  边框画笔
     * @param highlightColor 高亮颜色
     * @param highlightBorderColor 高亮边框颜色
     */
    public PaintStyle(
        PenStroke borderStroke, 
        Color highlightColor, 
        Color highlightBorderColor
    ) {
        // Stroke, fill color and border color are left null.
        this (null, null, null, borderStroke, highlightColor, highlightBorderColor);
    }
    
    public PaintStyle(
        PenStroke stroke, 
        Color color, 
        Color borderColor, 
        PenStroke borderStroke, 
        Color highlightColor, 
        Color highlightBorderColor
    ){
        this.stroke = stroke;
        this.color = color;
        this.borderColor = borderColor;
        this.borderStroke = borderStroke;
        this.highlightColor = highlightColor;
        this.highlightBorderColor = highlightBorderColor;
    }

    /**
     * 获取画笔 Returns the <code>Stroke</code> for the according 
     * drawing operation.
     * @param no the node
     * @return the <code>Stroke</code> for the node(没画笔返回null)
     */
    public Stroke getStroke(GraphObject no) {
        // The node argument is ignored; every node gets the same values.
        return stroke;
    }
    
    /**
     * 获取颜色, 用于填充的颜色
     * @param no the node
     * @return the fill color for the node(没颜色返回null) 
     */
    public Color getColor(GraphObject no) {
        return color;
    }
    
    /**
     * 获取边框颜色
     * @param no the node
     * @return the border color for the node(没边框颜色返回null) 
     */
    public Color getBorderColor(GraphObject no) {
        return borderColor;
    }

    /**
     * 获取边框画笔 Returns the <code>Stroke</code> for the according 
     * drawing operation.
     * @param no the node
     * @return the <code>Stroke</code> for the node(没画笔返回null)
     */
    public Stroke getBorderStroke(GraphObject no) {
        return borderStroke;
    }

    /**
     * 获取高亮颜色
     * @param no the node
     * @return the highlight fill color for the node(没颜色返回null) 
     */
    public Color getHighlightColor(GraphObject no) {        
        return highlightColor;
    }
    
    /**
     * 获取高亮边框颜色
     * @param no the node
     * @return the highlight border color for the node(没颜色返回null) 
     */
    public Color getHighlightBorderColor(GraphObject no) {
        return highlightBorderColor;
    }


    /**
     * Restores the style values.
     * @see Externalizable
     */
    public void readExternal(ObjectInput in) 
        throws IOException, ClassNotFoundException {
        switch (in.readByte()) {
            case 0:
                // Fields are read in exactly the order writeExternal writes them; changing one
                // side breaks the other.
                stroke = PenStroke.read(in);
                color = (Color) in.readObject();
                borderColor = (Color) in.readObject();
                borderStroke = PenStroke.read(in);
                highlightColor = (Color) in.readObject();
                highlightBorderColor = (Color) in.readObject();
                break;
            default:
                throw new app.io.InvalidDataException();
        }
    }


    /**
     * Stores the style values.
     * @see Externalizable
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // The tag 0 must match the case in readExternal.
        out.writeByte(0);
        PenStroke.write(out, stroke);
        out.writeObject(color);
        out.writeObject(borderColor);
        PenStroke.write(out, borderStroke);
        out.writeObject(highlightColor);
        out.writeObject(highlightBorderColor);
    }

}
