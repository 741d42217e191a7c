/*
 * Adds a force along the direction of a particle's velocity, with magnitude (1 - damping) *
 * sqrt(mass) * strength; strength defaults to 100. No force is applied for zero mass, damping of
 * exactly 1 or zero velocity.
 */
package app.layout.force;

class SpringForce implements ForceModel {

    private double strength;

    SpringForce() {
        this(100);
    }

    SpringForce( double strength ) {
        this.strength = strength;
    }

    public double getStrength() {
        return strength;
    }

    public void setStrength( double strength ) {
        this.strength = strength;
    }

    public void applyForce( final Particle particle, ForceContext context, Accumulator c ) {
        final double m = particle.mass();
        if ( m == 0.0d ) {
            return;
        }

        final double d = particle.damping();
        if ( d == 1.0d ) {
            return;
        }

        final double k = Math.sqrt(m);
        if ( k == 0.0d ) {
            return;
        }

        final Force velocity = particle.velocity();
        if ( velocity.isZero() ) {
            return;
        }

        // force along the velocity, scaled by the missing damping, the root of the mass and the strength
        c.set(velocity.x(), velocity.y(), velocity.z());
        c.normalize();
        // Example: mass 4, damping 0.5 and strength 100 give 0.5 * 2 * 100 = 100 along the
        // normalized velocity.
        c.scale(( 1.0d - d ) * k * strength);
        particle.apply(c);
    }
}
