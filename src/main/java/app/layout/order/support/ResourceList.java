/*
 * Resources kept in a list and read back by their position.
 */
package app.layout.order.support;

import java.util.ArrayList;

/**
 * Resources by position.
 */
class ResourceList extends ArrayList<Resource> {
    Resource at(int position) {
        return get(position);
    }
}
