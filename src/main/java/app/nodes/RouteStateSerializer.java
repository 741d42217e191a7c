/*
 * Contract for writing and reading an EdgeStyleEditor's route state on Java object streams, and
 * for deriving state to carry from one editor to another.
 */
package app.nodes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public interface RouteStateSerializer {
   void writeState(EdgeStyleEditor editor, Object state, ObjectOutputStream out) throws IOException;

   Object readState(EdgeStyleEditor editor, ObjectInputStream in) throws IOException;

   Object combineState(EdgeStyleEditor source, Object state, EdgeStyleEditor target);
}
