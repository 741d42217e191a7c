/*
 * Wraps a parent ForceContext so that every query and setter goes straight to the parent, apart
 * from random numbers, which come from the wrapper's own generator. Setters write through, so
 * temperature, budget, iteration and reset changes are seen by the parent and by any other wrapper
 * of the same parent.
 */
package app.layout.force;

import app.util.Deadline;
import app.util.Rng;

/**
 * A context that delegates all property queries to another context, except for the random source, which is its own.
 */
class DelegatingContext extends ForceContext {

    private final ForceContext delegate;
    private Rng random;

    DelegatingContext(ForceContext parent) {
        this.delegate = parent;
        // Seeding takes one value from the parent's generator, so creating a wrapper advances the
        // parent's random sequence. getSeed still reports the parent's seed, not the seed of this
        // generator.
        random = new Rng(parent.getRandom().nextInt());
    }

    ContextState getDelegateContext() {
        return delegate.getDelegateContext();
    }

    @Override
    public long getTick() {
        return delegate.getTick();
    }

    @Override
    public double getTemperature() {
        return delegate.getTemperature();
    }

    @Override
    void setTemperature( double temperature ) {
        delegate.setTemperature(temperature);
    }

    @Override
    public Schedule getSchedule() {
        return delegate.getSchedule();
    }

    @Override
    void setBudget( Budget budget ) {
        delegate.setBudget(budget);
    }

    @Override
    public int getIteration() {
        return delegate.getIteration();
    }

    @Override
    void setIteration( int iteration ) {
        delegate.setIteration(iteration);
    }

    @Override
    public Rng getRandom() {
        return random;
    }

    @Override
    public long getSeed() {
        return delegate.getSeed();
    }

    @Override
    Budget getBudget() {
        return delegate.getBudget();
    }

    @Override
    public double getProgress() {
        return delegate.getProgress();
    }

    @Override
    public double getEnergy() {
        return delegate.getEnergy();
    }

    @Override
    Deadline getDeadline() {
        return delegate.getDeadline();
    }

    @Override
    Deadline getFallback() {
        return delegate.getFallback();
    }

    @Override
    void reset() {
        delegate.reset();
    }
}
