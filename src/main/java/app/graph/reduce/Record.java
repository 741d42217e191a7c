package app.graph.reduce;

import app.graph.Node2;

/**
 * The package-visible constructor requires a RecordAccess argument and ignores it.
 */
class Record { 
	Node2 label;
	int depth;

	private Record() {}

	Record(RecordAccess access) { this(); }
}
