package routing.sweep;

import app.layout.RouteInfo;

/**
 * Pairs a route plan with its layout route info.
 */
class CandidateRoute {
    /**
     * Both fields are public and mutable after construction.
     */
    public RoutePlan route;
    public RouteInfo info;

    /**
     * Constructs a route pair.
     */
    public CandidateRoute( RoutePlan route, RouteInfo info ) {
        this.route = route;
        this.info = info;
    }
}
