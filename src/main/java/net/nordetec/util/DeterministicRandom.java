/*
 * Produces a repeatable float sequence from a block position and a stream number, where each value
 * comes from a shift-xor step followed by a multiply.
 */
package net.nordetec.util;

import net.minecraft.core.BlockPos;

public final class DeterministicRandom {
    private long state;

    public DeterministicRandom(BlockPos pos, int stream) {
        long mix = (pos.getX() * 0x9E3779B97F4A7C15L) ^ (pos.getY() * 0xBF58476D1CE4E5B9L)
                ^ (pos.getZ() * 0x94D049BB133111EBL) ^ ((long) stream * 0xD1B54A32D192ED03L);
        // An all-zero state would stay zero under the shift-xor steps, so a zero mix is replaced.
        state = mix == 0L ? 0x1234567890ABCDEFL : mix;
    }

    private long nextLong() {
        long x = state;
        x ^= x >>> 12;
        x ^= x << 25;
        x ^= x >>> 27;
        state = x;
        return x * 0x2545F4914F6CDD1DL;
    }

    public float nextFloat() {
        // The top 24 bits divided by 2^24 give a float in [0, 1).
        return ((nextLong() >>> 40) / (float) (1 << 24));
    }

    public float range(float min, float max) {
        return min + nextFloat() * (max - min);
    }

    public float signed() {
        return nextFloat() * 2.0f - 1.0f;
    }
}
