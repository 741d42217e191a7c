package app.layout.force;

/**
 * A force that acts on each particle.
 */
public interface ForceModel {
    void applyForce( Particle particle, ForceContext context, Accumulator c );
}
