package app.layout;

import app.graph.Edge2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graphml.io.GraphMLHandler;
import app.layout.force.LayoutUtil;
import app.layout.grid.GroupRules;
import app.nodes.Canvas;
import app.nodes.GraphObject;
import app.treeview.NodePainterRegistry;
import app.util.Maps;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/**
 * The graph library's example: reads a GraphML file, lays it out, prints where its nodes are (and
 * the group holding each) and writes the result as GraphML. Arguments: the file to read, the file to write and, to put the
 * nodes into a grid of that many columns in the order they were read, {@code grid <columns>};
 * without it the nodes' overlaps are swept apart.
 */
public final class LayoutExample {
    private LayoutExample() {
    }

    public static void main( String[] args ) {
        System.exit(run(args, System.out, System.err));
    }

    /**
     * Runs the example; 0 when the result is written, 1 when a file cannot be read or written, 2
     * for wrong arguments.
     */
    public static int run( String[] args, PrintStream out, PrintStream err ) {
        int columns;
        try {
            columns = args.length == 2 ? 0 : args.length == 4 && args[2].equals("grid") ? Integer.parseInt(args[3]) : -1;
        }
        catch ( NumberFormatException e ) {
            columns = -1;
        }
        if ( columns < 0 || columns == 0 && args.length == 4 ) {
            err.println("usage: LayoutExample <in.graphml> <out.graphml> [grid <columns>]");
            return 2;
        }
        Canvas canvas = new Canvas();
        NodePainterRegistry groups = new NodePainterRegistry(canvas);
        try ( InputStream in = Files.newInputStream(Path.of(args[0])) ) {
            new GraphMLHandler().read(canvas, in);
        }
        catch ( NoSuchFileException e ) {
            err.println("No file " + args[0]);
            return 1;
        }
        catch ( IOException | RuntimeException e ) {
            err.println("Cannot read " + args[0] + ": " + e.getMessage());
            return 1;
        }

        layout(canvas, columns);

        Node2[] nodes = canvas.getNodeArray();
        for ( int i = 0; i < nodes.length; i++ ) {
            GraphObject o = canvas.getNodeObject(nodes[i]);
            Node2 parent = groups.getParentNode(nodes[i]);
            out.println(name(canvas, nodes, nodes[i]) + " at " + o.getX() + ", " + o.getY() + " size " + o.getWidth() + " x " + o.getHeight()
                        + (parent != null ? " in " + name(canvas, nodes, parent) : ""));
        }

        try ( OutputStream file = Files.newOutputStream(Path.of(args[1])) ) {
            new GraphMLHandler().write(canvas, file);
        }
        catch ( IOException e ) {
            err.println("Cannot write " + args[1] + ": " + e.getMessage());
            return 1;
        }
        out.println("Written " + args[1]);
        return 0;
    }

    /**
     * Lays the canvas out: its nodes' boxes and its edges are copied into a layout graph, laid out
     * there (in a grid of the columns given, else with their overlaps swept apart) and the boxes
     * copied back; the edges then run straight. A group's members are laid out so first, the group
     * fitted around them as far from them as it was, then laid out with the nodes beside it and
     * moved with its members.
     */
    public static void layout( Canvas canvas, int columns ) {
        NodePainterRegistry groups = NodePainterRegistry.forGraph(canvas);
        layout(canvas, groups, groups != null ? (Node2[]) groups.getTopNodes(canvas).toArray(new Node2[0]) : canvas.getNodeArray(), columns);
        for ( Edge2 e : canvas.getEdgeArray() ) {
            canvas.getEdgeObject(e).resetRoute();
        }
    }

    private static void layout( Canvas canvas, NodePainterRegistry groups, Node2[] nodes, int columns ) {
        CoreLayoutGraph graph = new CoreLayoutGraph();
        Node2[] copies = new Node2[nodes.length];
        for ( int i = 0; i < nodes.length; i++ ) {
            GraphObject o = canvas.getNodeObject(nodes[i]);
            if ( groups != null && groups.isGroupNode(nodes[i]) && groups.hasChildren(nodes[i]) ) {
                NodeList members = groups.getChildren(nodes[i]);
                Rectangle2D r = NodePainterRegistry.boundsOf(canvas, members);
                double left = r.getMinX() - o.getX(), top = r.getMinY() - o.getY();
                double right = o.getX() + o.getWidth() - r.getMaxX(), bottom = o.getY() + o.getHeight() - r.getMaxY();
                layout(canvas, groups, (Node2[]) members.toArray(new Node2[0]), columns);
                r = NodePainterRegistry.boundsOf(canvas, members);
                o.setLocation(r.getMinX() - left, r.getMinY() - top);
                o.setSize(r.getWidth() + left + right, r.getHeight() + top + bottom);
            }
            copies[i] = graph.createNode();
            graph.setSize(copies[i], o.getWidth(), o.getHeight());
            graph.setLocation(copies[i], o.getX(), o.getY());
        }
        for ( Edge2 e : canvas.getEdgeArray() ) {
            int s = indexOf(nodes, e.source());
            int t = indexOf(nodes, e.target());
            if ( s >= 0 && t >= 0 ) {
                graph.createEdge(copies[s], copies[t]);
            }
        }

        if ( columns > 0 ) {
            GroupRules rules = new GroupRules();
            for ( int i = 0; i < copies.length; i++ ) {
                rules.assign(copies[i], i % columns, i / columns);
            }
            graph.setDataMap(GroupRules.KEY, rules);
            LayoutUtil.applyLayout(graph, false, null, null);
        }
        else {
            new LayoutSettings().layout(graph, null, Maps.createEdgeMap());
        }

        for ( int i = 0; i < nodes.length; i++ ) {
            NodeLayout2 l = graph.getNodeLayout(copies[i]);
            GraphObject o = canvas.getNodeObject(nodes[i]);
            move(canvas, groups, nodes[i], l.getX() - o.getX(), l.getY() - o.getY());
        }
    }

    /**
     * Moves the node, and a group's members with it.
     */
    private static void move( Canvas canvas, NodePainterRegistry groups, Node2 node, double dx, double dy ) {
        GraphObject o = canvas.getNodeObject(node);
        o.setLocation(o.getX() + dx, o.getY() + dy);
        if ( groups != null && groups.isGroupNode(node) ) {
            for ( NodeCursor c = groups.getChildren(node).cursor(); c.ok(); c.advance() ) {
                move(canvas, groups, c.current(), dx, dy);
            }
        }
    }

    private static String name( Canvas canvas, Node2[] nodes, Node2 node ) {
        GraphObject o = canvas.getNodeObject(node);
        return o.getLabelCount() > 0 && !o.getLabelText().isEmpty() ? o.getLabelText() : "node " + indexOf(nodes, node);
    }

    private static int indexOf( Node2[] nodes, Node2 node ) {
        for ( int i = 0; i < nodes.length; i++ ) {
            if ( nodes[i] == node ) {
                return i;
            }
        }
        return -1;
    }
}
