/*
 * Maps weakly held keys to weakly referenced values. get returns null when the key is absent or
 * its value has been collected, and an entry vanishes once its key is collected.
 */
package app.nodes;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final class WeakCache {
   private final WeakHashMap entries = new WeakHashMap();

   void put(Object key, Object value) {
      this.entries.put(key, new WeakReference(value));
   }

   Object get(Object key) {
      WeakReference reference = (WeakReference)this.entries.get(key);
      return reference == null ? null : reference.get();
   }

   void clear() {
      this.entries.clear();
   }
}
