/*
 * Keeps the changing state of one force layout run and serves as its own delegate context: clock
 * start, temperature, iteration, energy, budget and a random source made from the seed. The
 * constructor ends with reset, so a new context starts at iteration zero at the schedule's initial
 * temperature, its clock running.
 */
package app.layout.force;

import app.util.Deadline;
import app.util.Rng;

/**
 * The context that holds the state of a force layout run.
 */
class ContextState extends ForceContext {
    private final Schedule schedule;
    private final long seed;
    private final Rng random;
    private Budget budget;
    private long start;
    private double temperature;
    private int iteration;
    private double energy;

    ContextState( Schedule schedule, Budget budget, long seed ) {
        this.schedule = schedule;
        this.budget = budget;
        this.seed = seed;
        // Made once from the seed; reset does not remake it, so its sequence carries on across
        // resets.
        this.random = new Rng(seed);
        reset();
    }

    ContextState getDelegateContext() {
        return this;
    }

    public long getTick() {
        return System.currentTimeMillis() - start;
    }

    public double getTemperature() {
        return temperature;
    }

    void setTemperature( double temperature ) {
        this.temperature = temperature;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    void setBudget( Budget budget ) {
        this.budget = budget;
    }

    Budget getBudget() {
        return budget;
    }

    public int getIteration() {
        return iteration;
    }

    void setIteration( int iteration ) {
        this.iteration = iteration;
    }

    public Rng getRandom() {
        return random;
    }

    public long getSeed() {
        return seed;
    }

    public double getProgress() {
        // A budget of zero or fewer iterations counts as finished; otherwise 50 of 200 iterations
        // gives 0.25, and going past the budget stays at 1.
        return budget.getIterations() <= 0 ? 1.0 : Math.min(1.0, iteration / (double) budget.getIterations());
    }

    public double getEnergy() {
        return energy;
    }

    void setEnergy( double energy ) {
        this.energy = energy;
    }

    Deadline getDeadline() {
        return new Deadline(start + budget.getMillis());
    }

    Deadline getFallback() {
        // With a 500 ms budget this lies 1000 ms after the start, against 500 ms for the deadline.
        return new Deadline(start + 2 * budget.getMillis());
    }

    void reset() {
        start = System.currentTimeMillis();
        iteration = 0;
        temperature = schedule.getInitialTemperature();
        energy = 0;
    }
}
