/*
 * Contract for the lanes SlotGroup holds per direction: start, finish and length, an edge
 * dependency list, an item count, and clamping or converting positions to ArrowStyle.
 */
package app.layout.order.support;

import core.geom.ArrowStyle;
import app.graph.Edge2;
import app.graph.EdgeUpdate;

interface LaneTiming {
    void addDependency(Edge2 edge);;
    void removeDependency(Edge2 edge);;
    void setFinish(double finish);;
    void setStart(double start);;

    EdgeUpdate getDependencies();;
    double getFinish();;
    double getLength();;
    double getStart();;

    int getCount();;

    ArrowStyle expand(double position);;
    ArrowStyle resolve(double position);;
    double clampHigh(double position);;
    double clampLow(double position);;
}
