package core.geom;

import java.util.ArrayList;

/**
 * Represents a 2D circle.
 */
public class Circle implements Comparable {

    /**
     * Point in the center of this circle.
     */
    public final Point center;

    /**
     * Radius of this circle.
     */
    public final double radius;

    /**
     * Initializes a new circle.
     * @param radius Radius of the circle.
     */
    public Circle(double radius) {
        this.center = Point.ORIGIN;
        this.radius = radius;
    }

    /**
     * Initializes a new circle.
     *
     * @param start the start point
     * @param end the end point
     * @param radius Radius of the circle.
     */
    public Circle(Point start, Point end, double radius) {
        
        // The half-chord vector added to start gives a point on the chord, and the perpendicular
        // offset of length √(r² − h²), where h is the half-chord length, moves from there to the
        // center. Only the center on the side given by Vector2.perpendicular is produced. Example:
        // start (0,0), end (2,0), r = √2 gives h = 1 and an offset of length 1.
        Vector2 center2start = new Vector2(end, start);
        center2start.scale(0.5);
        Point center2enda = Vector2.translate(start, center2start);
        Vector2 center2endb = Vector2.perpendicular(center2start);
        double center2centerLength = center2start.length();
        // If radius is below half the distance between the points, the square root is of a
        // negative number, so it and the center coordinates become NaN.
        center2endb.scale(Math.sqrt(radius * radius - center2centerLength * center2centerLength));

        this.center = Vector2.translate(center2enda, center2endb);
        this.radius = radius;
    }

    /** creates a new circle based on p1, p2, p3
     * @param p1 a point
     * @param p2 a point
     * @param p3 a point
     */
    public Circle(Point p1, Point p2, Point p3){
        
        double x1 = p1.getX();
        double y1 = p1.getY();
        
        double x2 = p2.getX();
        double y2 = p2.getY(); 
        
        double x3 = p3.getX();
        double y3 = p3.getY();
        
	// Circumcenter formula. A, B and C are the squared norms, and D is twice the cross product of
	// p2−p1 and p3−p1. Example: (0,0), (2,0), (0,2) give D = 8, A = 0 and B = C = 4, so the center
	// is (1,1) and the radius is √2.
	double A = x1*x1+y1*y1;
	double B = x2*x2+y2*y2;
	double C = x3*x3+y3*y3;
	double D = 2*((x2-x1)*(y3-y1)-(x3-x1)*(y2-y1));

        try {
            // Only an exactly zero D is rejected; nearly collinear points give a very distant
            // center and a very large radius.
            if (D == 0) { 
                throw new IllegalArgumentException("Points are collinear");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        
        double x = (A*(y2-y3)+B*(y3-y1)+C*(y1-y2))/D;
	double y = (A*(x3-x2)+B*(x1-x3)+C*(x2-x1))/D;
        
        this.center = new Point(x,y);
	// In exact arithmetic all three points are the same distance from the center, so p1 alone
	// fixes the radius.
	this.radius = Point.distance(this.center, p1);
    }

    /**
     * Initializes a new circle.
     *
     * @param center Center of the circle.
     * @param radius Radius of the circle.
     */
    public Circle(Point center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    /**
     * Returns center point for this circle.
     *
     * @return center point for this circle.
     */
    public Point getCenter() {
        return center;
    }

    /**
     * Returns radius for this circle.
     *
     * @return radius for this circle.
     */
    public final double getRadius() {
        return radius;
    }


    /**
     * Returns one or two points where this circle intersects with the specified y-axes position.
     * @param x Position on the y-axes.
     * @return One or two points where this circle intersects with the specified y-axes position, or null if there are none.
     */
    public Point[] intersectionsAtY(double x) {

        // The argument is the y of a horizontal line, whatever its name. Solve u² − 2·cx·u + (cx²
        // + (arg − cy)² − r²) = 0 for the point's x.
        double A = 1.0;
        double B = -2 * center.getX();
        double C = center.getX() * center.getX() + x * x - 2 * center.getY() * x + center.getY() * center.getY() - radius * radius;
        // D works out to r² − (arg − cy)², and the roots are cx ± √D. Example: center (0,0), r =
        // 5, arg 3 gives D = 16 and the points (−4,3) and (4,3).
        double D = B * B/(4 * A * A) - C / A; 

        try {
            if (D < 0) { 
                return null;
                // no intersection, return null
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        
        // A single point is returned only on exact tangency; a near-tangent line gives two almost
        // equal points.
        if (D == 0) {
            return new Point[] {
                new Point(-B/(2 * A),x)
            };
            // one intersection, return one node
        }

        double d = Math.sqrt(D);
        return new Point[] { new Point(-B/(2 * A) - d,x), new Point(-B/(2 * A) + d,x)};
        // two intersections, return two nodes

    }
    /**
     * Returns one or two points where this circle intersects with the specified x-axes position.
     * @param y Position on the x-axes.
     * @return One or two points where this circle intersects with the specified x-axes position, or null if there are none.
     */
    public Point[] intersectionsAtX(double y) {

        // Mirror of intersectionsAtY. The argument is the x of a vertical line, the roots are cy ±
        // √(r² − (arg − cx)²), and the smaller y comes first.
        double A = 1.0;
        double B = -2 * center.getY();
        double C = center.getY() * center.getY() + y * y - 2 * center.getX() * y + center.getX() * center.getX() - radius * radius;
        double D = B * B/(4 * A * A) - C / A; 

        try {
            if (D < 0) { 
                return null;
                // no intersection, return null
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        
        if (D == 0) {
            return new Point[] {
                new Point(y,-B/(2 * A))
            };
            // one intersection, return one node
        }

        double d = Math.sqrt(D);
        return new Point[] { new Point(y,-B/(2 * A) - d), new Point(y,-B/(2 * A) + d)};
        // two intersections, return two nodes

    }

    /** Returns an array of points, which is the result of all intersection
     *  points with a specified line
     * @param line LineEquation which needs to be intersected
     * @return Point[] of intersection points, or null if there are none
     */
    public Point[] intersectionsWithLine(LineEquation line) {
        
        double a = line.getA();
        double b = line.getB();
        double c = line.getC();
        double h = center.getX();
        double k = center.getY();
        double x, y;
        
        // With a == 0 the line is y = −c/b, so b must be nonzero; in every other case x is
        // eliminated through x = (−b·y − c)/a.
        if (line.getA() == 0) {
             y = -c / b;


        double A = 1;
        double B = -2 * h;
        double C = (c / b + k) * (c / b + k) - radius * radius + h * h;
        double D = B * B / (4 * A * A) - C / A;
        
        

        try {
            if (D < 0) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        
        if (D == 0) {
            Point p = new Point(-B / (2 * A), y);
            return new Point[] { p };

        }

        double d = Math.sqrt(D);
        Point p0 = new Point(-B / (2 * A) - d, y);
        Point p1 = new Point(-B / (2 * A) + d, y);
        return new Point[] { p0, p1 };
            
        }
        else {
            // solve for y, then x = (-b * y - c) / a
            double A = 1 + (b * b) / (a * a);
            // The coefficients of the quadratic in y are divided by A, making it monic so that y =
            // −B/2 ± √D. Example: unit circle at the origin with a = 1, b = −1, c = 0 gives A = 2,
            // B = 0, C = −0.5, D = 0.5, so y = ±0.707.
            double B = ((2 * b * c + 2 * b * a * h) / (a * a) - 2 * k) / A;
            double C = (c * c / (a * a) + 2 * c * h / a + h * h + k * k - radius * radius) / A;
            double D = B * B / 4 - C;

            try {
                if (D < 0) {
                    return null;
            }
            } catch (IllegalArgumentException e) {
                throw e;
            }

            if (D == 0) {
                y = -B / 2;
                x = (-b * y - c) / a;
                Point p = new Point(x, y);
                return new Point[] { p };
            }

            double d = Math.sqrt(D);
            y = -B / 2 - d;
            x = (-b * y - c) / a;
            Point p0 = new Point(x,y);
            y = -B / 2 + d;
            x = (-b * y - c) / a;
            Point p1 = new Point(x,y);
            return new Point[] { p0, p1 };
    }
    }


     /** Returns an array of points, which is the result of all intersection
     *  points with the border of a specified rectangle
     * @param start the corner of the rectangle with the smallest coordinates
     * @param dim the size of the rectangle
     * @return Point[] of intersection points, or null if there are none
     */
    public Point[] intersectionsInRect(Point start, CoreYDimension dim){

        // Crossings with the top and bottom lines are kept when their x lies within the width.
        // Crossings with the left and right lines are kept when their y lies within the height.
        // The bounds are inclusive, so a crossing exactly at a corner passes both filters and is
        // added twice.
        ArrayList<Point> BT = new ArrayList<Point>(2);
        ArrayList<Point> Top_Bottom_nodes = new ArrayList<Point>(4);

        Point[] points_at = intersectionsAtY(start.getY());

        if (points_at != null) {
            for (int k = 0; k < (points_at).length; ++k)
                Top_Bottom_nodes.add(points_at[k]);
        }

        points_at = intersectionsAtY(start.getY() + dim.getHeight());

        if (points_at != null) {
            for (int k = 0; k < (points_at).length; ++k)
                Top_Bottom_nodes.add(points_at[k]);
        }

        for (Point point : Top_Bottom_nodes){

        if (point.getX() >= start.getX() && point.getX() <= start.getX() +  dim.getWidth()){
        BT.add(point);
        }
        }

        ArrayList<Point> All_Nodes = new ArrayList<Point>(4);

        points_at = intersectionsAtX(start.getX());

        if (points_at != null) {
            for (int k = 0; k < (points_at).length; ++k)
                All_Nodes.add(points_at[k]);
        }

        points_at = intersectionsAtX(start.getX() + dim.getWidth());

        if (points_at != null) {
            for (int k = 0; k < (points_at).length; ++k)
                All_Nodes.add(points_at[k]);
        }      

        for (Point point : All_Nodes){
        if (point.getY() >= start.getY() && point.getY() <= start.getY() + dim.getHeight()){
        BT.add(point);}
        }

        // Zero points give null. Exactly two points are ordered by angle. Any other count keeps
        // the gathering order: top, bottom, left, right.
        if (BT.size() == 0)
            return null;

        Point [] Rt_Lt = new Point[BT.size()];

        /**
         * The case where two intersection points of a circle are in one rectangle.
         * Nodes are sorted according to the following strategy:
         * - Angle between central rectangle point and (1,0) is found.
         * - Angles between two intersections points and (1,0) are found.
         * - Both intersection points are sorted in the array according to rotation
         * at central rectangle point in CCW direction along the first intersection point.
         */

        if (BT.size() == 2) {
            Point a = BT.get(0);
            Point b = BT.get(1);
            Vector2 zero = new Vector2(1.0, 0.0);
            Vector2 middle = new Vector2(start.getX() + dim.getWidth()/2.0, start.getY() + dim.getHeight()/2.0);
            Vector2 na = new Vector2(a.getX(), a.getY());
            Vector2 nb = new Vector2(b.getX(), b.getY());
            // All three angles are of position vectors taken from the coordinate origin, not from
            // the rectangle center.
            double pointAZero = Vector2.angleBetween(zero, middle);
            double aAngle = Vector2.angleBetween(zero, na);
            double bAngle = Vector2.angleBetween(zero, nb);
            
            try {
                // The point whose angle, offset by the center's angle, is smaller comes first;
                // equal values put b first.
                if (Vector2.addAngles(aAngle, -pointAZero) < Vector2.addAngles(bAngle, -pointAZero)) {
                    Rt_Lt[0] = a;
                    Rt_Lt[1] = b;
                }
                else {
                    Rt_Lt[0] = b;
                    Rt_Lt[1] = a;
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
        }

        else
            for (int k = 0; k < BT.size(); ++k)
                Rt_Lt[k] = BT.get(k);

        return Rt_Lt;


    }

    /**
     * Tests circles for equality.
     *
     * @param obj Other object to compare.
     * @return true if two circles are equal; otherwise, false.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            if (this == obj) return true;
        } catch (IllegalArgumentException e) {
            throw e;
        }
        try {
            if (!(obj instanceof Circle)) return false;
        } catch (IllegalArgumentException e) {
            throw e;
        }

        Circle other = (Circle)obj;
        try {
            // Radius and center are compared exactly, with no tolerance.
            if (other.radius != radius) return false;
        } catch (IllegalArgumentException e) {
            throw e;
        }
        try {
            if (!other.center.equals(center)) return false;
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Casting the long to int keeps only the low 32 bits of the radius bits.
        return center.hashCode() ^ (int)Double.doubleToLongBits(radius);
    }

    /**
     * @see Comparable#compareTo(java.lang.Object)
     */
    public int compareTo( Object obj ) {
        // Orders by center x, then center y, then radius. A non-Circle argument throws
        // ClassCastException, and NaN values compare as equal.
        Circle that = (Circle) obj;
        
        /** Compare centerX */
        try {
            if( this.center.x < that.center.x ) {
                return -1;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        try {
            if( this.center.x > that.center.x ) {
                return 1;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        
        /** Center x equal; compare centerY */
        try {
            if( this.center.y < that.center.y ) {
                return -1;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        try {
            if( this.center.y > that.center.y ) {
                return 1;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        
        /** Compare radius */
        try {
            if( this.radius > that.radius ) {
                return 1;
            } 
        } catch (IllegalArgumentException e) {
            throw e;
        }
        
        try {
            if( this.radius < that.radius ) {
                return -1;
            } 
        } catch (IllegalArgumentException e) {
            throw e;
        }
        
        return 0;
    }
}
