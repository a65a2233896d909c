/*
 * Stand-in for the maker's com.cydalix.commons.util library, which can't be had: only what this project calls.
 */
package com.cydalix.commons.util;

/**
 * Tracks the ids of a queue's items on a circle of capacity ids: the first id and how many follow it. Ids wrap past
 * capacity-1 to 0.
 */
public class CircularIndex {
    private final long capacity;
    private long first;
    private long size;

    /**
     * @param threadSafe Kept for the callers; this stand-in's calls always hold the index's lock
     */
    public CircularIndex(long capacity, long first, long size, boolean threadSafe) {
        if (capacity <= 0 || first < 0 || first >= capacity || size < 0 || size > capacity) {
            throw new IllegalArgumentException("Invalid index [capacity=" + capacity + ", first=" + first + ", size=" + size + "]");
        }
        this.capacity = capacity;
        this.first = first;
        this.size = size;
    }

    public synchronized long getFirst() {
        return first;
    }

    /**
     * @return The id the next addLast() takes, or -1 when full
     */
    public synchronized long getNextLast() {
        if (size >= capacity) {
            return -1;
        }
        return (first + size) % capacity;
    }

    public synchronized void addLast() {
        if (size >= capacity) {
            throw new IllegalStateException("Index is full");
        }
        size++;
    }

    public synchronized void removeFirst() {
        if (size <= 0) {
            throw new IllegalStateException("Index is empty");
        }
        first = (first + 1) % capacity;
        size--;
    }

    public synchronized long getSize() {
        return size;
    }
}
