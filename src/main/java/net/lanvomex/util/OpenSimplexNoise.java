package net.lanvomex.util;

import de.articdive.jnoise.generators.noisegen.opensimplex.FastSimplexNoiseGenerator;

/**
 * OpenSimplex noise for the simplex map generator. The work is done by the library
 * de.articdive:jnoise-generators (its FastSimplexNoiseGenerator, OpenSimplex2F); this class only
 * keeps the generator's call form. Values lie in about [-1, 1].
 */
public class OpenSimplexNoise {

    private final FastSimplexNoiseGenerator noise;

    /**
     * Uses the fixed seed 0, so the same coordinates always give the same value.
     */
    public OpenSimplexNoise() {
        noise = FastSimplexNoiseGenerator.newBuilder().setSeed(0).build();
    }

    public double eval(double x, double y, double z) {
        return noise.evaluateNoise(x, y, z);
    }
}
