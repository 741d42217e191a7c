package app.graphml.io;

import app.tabular.paint.Table;

/**
 * Writes and reads Table realizers as TableNode elements.
 */
public class TableRealizerSerializer extends KindSerializer {
	public TableRealizerSerializer() {
		super("TableNode", Table.class);
	}
}
