/*
 * A NodeContext for one graph object that keeps a PainterUtils reference. getContext reads through
 * the context value stored on the node.
 */
package app.tabular.paint;

import app.nodes.GraphObject;
import app.nodes.NodeContext;

/**
 * 表格节点上下文包装器
 */
class PaintContextWrapper extends NodeContext {
    private final PainterUtils painter;

    PaintContextWrapper(PainterUtils painter, GraphObject o) {
        super(o);
        this.painter = painter;
    }

    public Object getContext() {
      // Fails with a NullPointerException when no value is stored under the key, and with a
      // ClassCastException when the stored value is not a NodeContext.
      return ((NodeContext)getValue("y.view.tabular.TableNodePainter.CONTEXT")).getContext();
    }
}
