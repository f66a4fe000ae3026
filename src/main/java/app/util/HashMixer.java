/*
 * Adds a seed to a string's hash, then multiplies, wrapping on int overflow.
 */
package app.util;

public abstract class HashMixer {

    public static int hashMix(int seed, int multiplier, String value) {
        return (value.hashCode() + seed) * multiplier;
    }
}
