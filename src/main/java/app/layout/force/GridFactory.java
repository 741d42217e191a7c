package app.layout.force;

import app.layout.force.grid.Grid;

/**
 * Makes the grid the grid forces pull toward.
 */
final class GridFactory {
    private GridFactory() {
    }

    /**
     * A grid whose pitch is the schedule's initial temperature, the longest step a node takes.
     */
    static Grid create( Schedule schedule ) {
        return new Grid(schedule.getInitialTemperature());
    }
}
