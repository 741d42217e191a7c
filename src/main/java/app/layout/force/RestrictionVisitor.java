package app.layout.force;

/**
 * Collects the restrictions put on the output of a layout.
 */
public class RestrictionVisitor {
    /**
     * The restricted output: the width to height ratio asked for (0 for none).
     */
    public static class Output {
        private double aspectRatio;

        public double getAspectRatio() {
            return aspectRatio;
        }

        public void setAspectRatio( double aspectRatio ) {
            this.aspectRatio = aspectRatio;
        }
    }

    private final Output output = new Output();

    public Output getOutput() {
        return output;
    }
}
