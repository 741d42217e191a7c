package app.layout;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.Node2;
import app.graph.NodeCursor;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes a laid-out graph as text: a line "node INDEX X Y WIDTH HEIGHT" per node, then a line
 * "edge SOURCE TARGET" per edge followed by its bend points as "X Y" pairs.
 */
public class CoreLayoutGraphWriter {
  private final CoreLayoutGraph graph;

  public CoreLayoutGraphWriter(CoreLayoutGraph graph) {
    this.graph = graph;
  }

  public void write(String fileName) throws IOException {
    write(new File(fileName));
  }

  public void write(File file) throws IOException {
    try (Writer w = new FileWriter(file)) {
      write(w);
    }
  }

  public void write(Writer w) throws IOException {
    for (NodeCursor c = graph.nodes(); c.ok(); c.advance()) {
      Node2 n = c.node();
      w.write("node " + n.index() + " " + graph.getX(n) + " " + graph.getY(n) + " " + graph.getWidth(n) + " " + graph.getHeight(n) + "\n");
    }
    for (EdgeCursor c = graph.edges(); c.ok(); c.advance()) {
      Edge2 e = c.edge();
      StringBuilder line = new StringBuilder("edge " + e.source().index() + " " + e.target().index());
      EdgeLayout2 l = graph.getEdgeLayout(e);
      for (int i = 0; i < l.pointCount(); i++) {
        line.append(' ').append(l.getPoint(i).x).append(' ').append(l.getPoint(i).y);
      }
      w.write(line + "\n");
    }
    w.flush();
  }
}
