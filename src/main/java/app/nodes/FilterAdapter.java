/*
 * Exposes EdgeFilter.accept as a boolean data provider: edges go to the owner's filter, and any
 * other value, null included, reads as false.
 */
package app.nodes;

import a.base.DataProviderAdapter;
import app.graph.Edge2;

class FilterAdapter extends DataProviderAdapter {
   private final EdgeFilter owner;

   FilterAdapter(EdgeFilter owner) {
      this.owner = owner;
   }

   public boolean getBool(Object value) {
      if (value instanceof Edge2) {
         Edge2 edge = (Edge2)value;
         return this.owner.accept(edge);
      } else {
         return false;
      }
   }
}
