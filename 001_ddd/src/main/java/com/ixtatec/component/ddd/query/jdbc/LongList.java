/*
 * Stores longs in an array that doubles when full; toArray copies only the filled part.
 */
package com.ixtatec.component.ddd.query.jdbc;

import java.util.Arrays;

/**
 * A growable list of primitive longs.
 */
public class LongList {

    private long[] elements;
    private int size;

    public LongList(final int initialCapacity) {
        // The minimum of 1 matters because doubling a zero-length array would leave it at zero.
        this.elements = new long[Math.max(initialCapacity, 1)];
    }

    public void add(final long value) {
        if (size == elements.length) {
            elements = Arrays.copyOf(elements, size * 2);
        }
        elements[size++] = value;
    }

    public long[] toArray() {
        return Arrays.copyOf(elements, size);
    }
}
