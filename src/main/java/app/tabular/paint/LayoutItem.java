/*
 * Common state for a row or column: a lock, a child list with a read-only view, a requested size,
 * the actual length, the insets and a hidden flag. The length is kept at least as large as the
 * minimum that computeLength derives from the insets. Length changes made through growSize or
 * setLength invalidate the owning table. The copy constructor shares the lock and insets, copies
 * size, length and hidden, and starts with an empty child list.
 */
package app.tabular.paint;

import core.geom.Insets2;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 行或列的布局元素基类
 */
abstract class LayoutItem {
    /** 同步锁 */
    final Object lock;
    /** 子元素集合 */
    final List children;
    /** 子元素unmodifiableList */
    final List unmodifiableChildren;
    private double size;
    private double length;
    private Insets2 insets;
    private boolean hidden;
    
    /**
     * The stored length is the largest of minLength, length and the inset minimum. For example, a
     * minLength of 20, a length of 10 and insets needing 30 give 30. size keeps the requested
     * length as given.
     */
    LayoutItem(double minLength, double length, Insets2 insets) {
        this.lock = new Object();
        this.children = new ArrayList();
      this.unmodifiableChildren = Collections.unmodifiableList(children);
      if (insets == null) {
        insets = Table.defaultInsets();
      }
      this.insets = insets;
      this.size = length;
      this.length = Math.max(Math.max(minLength, length), computeLength(this.insets));
    }
    
    LayoutItem(LayoutItem item) {
        this.lock = item.lock;
        this.children = new ArrayList(item.children.size());
      this.unmodifiableChildren = Collections.unmodifiableList(children);
      this.size = item.size;
      this.length = item.length;
      this.hidden = item.hidden;
      this.insets = item.insets;
    }

    /**
     * Zero and negative values are ignored. size is replaced even by a smaller value, but length
     * only ever grows here, and the table is invalidated only when it does.
     */
    void growSize(double size) {
      if (size > 0) {
        this.size = size;
        if (this.length < size) {
          this.length = size;
          Table.invalidate(getGrid());
        }
      }
    }
    
    double getSize() {
      return size;
    }

    /**
     * The request is raised to at least the inset minimum and size. For example, with size 50 a
     * request of 30 becomes 50. The table is invalidated only on an actual change.
     */
    void setLength(double len) {
      len = Math.max(len, Math.max(computeLength(insets), size));
      if (length != len) {
        length = len;
        Table.invalidate(getGrid());
      }
    }

    double getLength() {
      return length;
    }

    public Insets2 getInsets() {
      return insets;
    }
    
    /**
     * Null falls back to the defaults. The length is raised to fit the new insets but never
     * lowered.
     */
    public void setInsets(Insets2 insets) {
      if (insets == null) {
        this.insets = Table.defaultInsets();
      } else {
        this.insets = insets;
      }
      if (length < computeLength(this.insets)) {
        length = computeLength(this.insets);
      }
    }
    
    abstract double computeLength(Insets2 insets);
    
    abstract Table getGrid();

    public abstract Rectangle2D getBounds();
    
    /**
     * ColumnHandle reads this flag as the column's selection state.
     */
    public boolean isHidden() {
      return hidden;
    }
    
    public void setHidden(boolean hidden) {
      this.hidden = hidden;
    }
}
