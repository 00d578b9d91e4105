/*
 * Decodes a stored one-based enum code: 3 gives ordinal 2, and 0 gives -1.
 */
package util;

/**
 * An enum kept as an int holds its ordinal plus one (0 stands for null).
 */
public final class Ordinals {

    public static int ordinal(int value) {
        return value - 1;
    }
}
