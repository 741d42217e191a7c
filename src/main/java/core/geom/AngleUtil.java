package core.geom;

/**
 * AngleUtil.
 */
public class AngleUtil {

    /**
     * Adds two angles.
     *
     * @param alpha first angle
     * @param beta second angle
     * @return Sum.
     */
    public static double addAngles(double alpha, double beta) {
        return Vector2.addAngles(alpha, beta);
    }

    /**
     * Normalizes an angle. Its value will be between 0.0 and 2.0 * PI.
     *
     * @param angle Angle to normalize.
     * @return Normalized angle.
     */
    public static double normalizeAngle(double angle) {
        // Whole turns are subtracted via floor, so the result lies in [0, 2π). Example: −π/2
        // becomes 3π/2.
        return angle - (2.0 * Math.PI) * (Math.floor(angle / (2.0 * Math.PI))); 
    }
}
