package app.layout.force;

/**
 * What the forces of one step are computed in.
 */
public interface ForceContext {
}
