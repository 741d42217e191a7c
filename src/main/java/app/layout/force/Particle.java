package app.layout.force;

/**
 * A body the forces act on.
 */
public interface Particle {
    double mass();

    double damping();

    Force velocity();

    /**
     * Adds the force to the ones acting on the particle in this step.
     */
    void apply( Force force );
}
