package app.graphml.io;

import app.graph.Edge2;
import java.util.Comparator;
import java.util.List;

/**
 * Puts the edges leaving one node together, in their own order, so a reader that makes edges in
 * document order gets each node's out-edges back in order.
 */
public class EdgeGroupHandler {
	void order(List edges) {
		edges.sort(Comparator.comparingInt((Object e) -> ((Edge2) e).getSource().index()).thenComparingInt(e -> ((Edge2) e).index()));
	}
}
