package net.lanvomex.util.random;

import org.apache.commons.math3.random.MersenneTwister;

/**
 * The Mersenne Twister random generator for the coin flip. The work is done by commons-math3's
 * org.apache.commons.math3.random.MersenneTwister; nextInt(n) comes from there.
 */
public class MersenneTwisterFast extends MersenneTwister {

    private static final long serialVersionUID = 1L;

    public MersenneTwisterFast() {
        super();
    }
}
