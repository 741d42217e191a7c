package app.layout.force;

import app.layout.CoreLayoutGraph;

/**
 * The base of the force layout passes over a host graph: its settings and the layout nodes of the
 * host's nodes.
 */
public class OrganicLayouter {
    protected final ForceSettings settings;
    protected final CoreLayoutGraph host;
    protected final NodeLookup lookup = new NodeLookup();

    public OrganicLayouter( ForceSettings settings, CoreLayoutGraph host ) {
        this.settings = settings;
        this.host = host;
    }

    public ForceSettings getSettings() {
        return settings;
    }

    public NodeLookup getLookup() {
        return lookup;
    }
}
