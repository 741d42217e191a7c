/*
 * Package-private class with no fields; its constructor only calls the superclass constructor.
 */
package app.graphml.io;

class EmptyHolder {

	EmptyHolder() {
		super();
	}

}
