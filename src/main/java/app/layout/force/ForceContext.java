package app.layout.force;

import app.util.Deadline;
import app.util.Rng;

/**
 * What the forces of a layout run can read of the run: its clock, temperature, schedule, budget,
 * iteration, random source, progress and energy. The state itself lives in a ContextState; other
 * contexts lead to it.
 */
public abstract class ForceContext {
    /**
     * The context that holds the state.
     */
    abstract ContextState getDelegateContext();

    /**
     * Milliseconds since the run (or its last reset) began.
     */
    public abstract long getTick();

    public abstract double getTemperature();

    abstract void setTemperature( double temperature );

    public abstract Schedule getSchedule();

    abstract void setBudget( Budget budget );

    abstract Budget getBudget();

    public abstract int getIteration();

    abstract void setIteration( int iteration );

    public abstract Rng getRandom();

    public abstract long getSeed();

    /**
     * The share of the budget's iterations done, from 0 to 1.
     */
    public abstract double getProgress();

    public abstract double getEnergy();

    /**
     * When the budget's time runs out.
     */
    abstract Deadline getDeadline();

    /**
     * When the run must stop at the latest: twice the budget's time.
     */
    abstract Deadline getFallback();

    /**
     * Back to the first iteration at the schedule's initial temperature, the clock restarted.
     */
    abstract void reset();
}
