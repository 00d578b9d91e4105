/*
 * Shared comparator for sorting country lists by display name.
 */
package app.sorting;

import java.text.Collator;
import java.util.Comparator;

import app.radar.model.CountryDescriptor;

/**
 * Orders countries by displayName in the default locale's collation.
 */
public class CountryComparator implements Comparator<CountryDescriptor> {

    public static final CountryComparator INSTANCE = new CountryComparator();

    /**
     * The Collator is taken once, when INSTANCE is built, so later locale changes do not reach it;
     * displayName must be set on both countries before sorting.
     */
    public final Collator collator = Collator.getInstance();

    @Override
    public int compare(CountryDescriptor first, CountryDescriptor second) {
        return collator.compare(first.displayName, second.displayName);
    }
}
