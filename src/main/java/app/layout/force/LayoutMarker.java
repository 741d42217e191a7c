package app.layout.force;

/**
 * Parameter type that marks the package-visible constructor of {@link ConstraintAdapter}.
 */
class LayoutMarker {

}
