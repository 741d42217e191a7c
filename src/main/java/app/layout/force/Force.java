/*
 * Three components whose fields package code may write directly; isZero holds only when all three
 * are exactly 0.0, so tiny values count as non-zero.
 */
package app.layout.force;

/**
 * A force or velocity: a vector in three dimensions.
 */
public class Force {
    double x;
    double y;
    double z;

    public Force( double x, double y, double z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public boolean isZero() {
        return x == 0.0d && y == 0.0d && z == 0.0d;
    }
}
