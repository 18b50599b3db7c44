/*
 * Tracks the spacing of repeated events as an exponentially weighted mean and variance of the
 * intervals between update calls, measured in milliseconds with System.currentTimeMillis. start
 * must run before the first update. Each update then folds one interval into the running figures,
 * and the getters convert them when read.
 */
package net.lanvomex.util;

public class EventTimingStatistics {
    private long lastT;
    private double timeConstant;
    private double mean;
    private double variance;

    public EventTimingStatistics(double timeConstantSeconds) {
        setTimeConstant(timeConstantSeconds);
    }

    public double getTimeConstant() {
        return timeConstant;
    }

    public void setTimeConstant(double timeConstantSeconds) {
        // Stored in milliseconds so it can be divided directly into the millisecond intervals of
        // update; 2.5 s becomes 2500.
        this.timeConstant = timeConstantSeconds * 1000;
    }

    public void start() {
        // Backdating by 1 ms keeps the first interval at least 1 ms, even if update follows in the
        // same millisecond; mean -1 marks that no interval has been seen yet.
        lastT = System.currentTimeMillis() - 1;
        mean = -1;
    }

    public void update() {
        long currT = System.currentTimeMillis();
        double dt = currT - lastT;

        if (mean < 0) {
            mean = dt;
            variance = 0;
        } else {
            // With a 1 s constant (1000 ms) and dt = 100 ms, decay ≈ 0.905, so the old mean keeps
            // weight 0.905 and the new sample gets 0.095.
            double decay = Math.exp(-dt/timeConstant);
            mean = decay * mean + (1-decay) * dt;
            // The spread is measured from the mean already updated by this sample, not from the
            // previous one.
            double diff2 = dt - mean;
            diff2 *= diff2;
            variance = decay * variance + (1 - decay) * diff2;
        }
        lastT = currT;
    }

    public double getAveregeDt() {
        return mean/1000;
    }

    public double getAverageFrequency() {
        // Events per second: a mean of 50 ms gives 0.05 s and 20 per second.
        return 1/getAveregeDt();
    }

    public double getVarianceDt() {
        return variance/1000;
    }

    public double getVarianceFrequency() {
        return 1/getVarianceDt();
    }

    @Override
    public String toString() {
        return "EventTimingStatistics{" +
                "timeConstant=" + timeConstant +
                ", mean=" + mean +
                ", variance=" + variance +
                '}';
    }
}
