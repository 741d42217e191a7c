package app.layout.force;

/**
 * A force being built up.
 */
public class Accumulator extends Force {
    public Accumulator() {
        super(0, 0, 0);
    }

    public void set( double x, double y, double z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void add( Force f ) {
        x += f.x;
        y += f.y;
        z += f.z;
    }

    public void scale( double factor ) {
        x *= factor;
        y *= factor;
        z *= factor;
    }

    /**
     * Scales to length 1; the zero vector stays as it is.
     */
    public void normalize() {
        double length = Math.sqrt(x * x + y * y + z * z);
        if ( length != 0.0d ) {
            scale(1.0d / length);
        }
    }

    /**
     * Back to no force.
     */
    public void reset() {
        set(0, 0, 0);
    }
}
