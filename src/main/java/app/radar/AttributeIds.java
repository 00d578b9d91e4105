/*
 * Holds one fixed array of two integer attribute resource ids.
 */
package app.radar;

/**
 * Attribute resource ids.
 */
public final class AttributeIds {
    public static final int[] ATTRIBUTE_IDS = new int[]{2130968616, 2130969621};
}
