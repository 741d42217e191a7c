package app.treeview;

import app.geom.Insets2D;

/**
 * Interface defining the property scheme for group node realizers.
 */
public abstract interface GroupNodeHost {
    /**
     * @return boolean True if this host is in "group node" state, false otherwise.
     */
    boolean isGroupNode();

    /**
     * Sets this host's groupness.
     */
    void setGroupNode(boolean state);

    /**
     * Sets the insets of the host's representation.
     */
    void setInsets(Insets2D insets2D);

    /**
     * Answers the insets of the host's representation.
     */
    Insets2D getInsets();

    /**
     * Sets the label insets of the host's representation.
     */
    void setLabelInsets(Insets2D labelInsets);

    /**
     * Answers the label insets of the host's representation.
     */
    Insets2D getLabelInsets();
}
