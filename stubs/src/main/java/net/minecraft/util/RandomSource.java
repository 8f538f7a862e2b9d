// Stand-in for the game: only what the mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        // Seeds from the nanosecond clock, where the game uses its own unique-seed generator.
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return r.nextInt(bound);
            }
        };
    }

    int nextInt(int bound);
}
