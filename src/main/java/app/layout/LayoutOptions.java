package app.layout;

/**
 * How edge labels are placed: in labeling mode they stay on the edge; labeling 1 keeps them before
 * the point where the edge leaves its source, 2 after it, 0 anywhere; and which sides of the edge
 * are allowed.
 */
public class LayoutOptions {
  private final boolean labelingMode;
  private final byte labeling;
  private final boolean rightSideAllowed;
  private final boolean leftSideAllowed;

  public LayoutOptions(boolean labelingMode, byte labeling, boolean rightSideAllowed, boolean leftSideAllowed) {
    this.labelingMode = labelingMode;
    this.labeling = labeling;
    this.rightSideAllowed = rightSideAllowed;
    this.leftSideAllowed = leftSideAllowed;
  }

  public boolean isLabelingMode() {
    return labelingMode;
  }

  public byte getLabeling() {
    return labeling;
  }

  public boolean isRightSideAllowed() {
    return rightSideAllowed;
  }

  public boolean isLeftSideAllowed() {
    return leftSideAllowed;
  }
}
