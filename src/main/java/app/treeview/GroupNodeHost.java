package app.treeview;

import core.geom.Insets2;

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
    void setInsets(Insets2 insets2D);

    /**
     * Answers the insets of the host's representation.
     */
    Insets2 getInsets();

    /**
     * Sets the label insets of the host's representation.
     */
    void setLabelInsets(Insets2 labelInsets);

    /**
     * Answers the label insets of the host's representation.
     */
    Insets2 getLabelInsets();
}
