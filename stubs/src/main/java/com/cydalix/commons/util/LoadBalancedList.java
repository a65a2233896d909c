/*
 * Stand-in for the maker's com.cydalix.commons.util library, which can't be had: only what this project calls.
 */
package com.cydalix.commons.util;

import java.util.List;

/**
 * A list of weighted values that hands out one value per getNext() call.
 */
public interface LoadBalancedList<E> {

    /**
     * @return The next value, or null when the list is empty
     */
    public E getNext();

    /**
     * Adds the value, or changes its weight if present.
     */
    public void set(E value, int weight);

    public boolean remove(E value);

    public void clear();

    public int getSize();

    /**
     * @return A copy of the values with their weights
     */
    public List<Node<E>> getValues();

    /**
     * A value and its weight.
     */
    public static class Node<E> {
        private final E value;
        private final int weight;

        public Node(E value, int weight) {
            this.value = value;
            this.weight = weight;
        }

        public E getValue() {
            return value;
        }

        public int getWeight() {
            return weight;
        }
    }
}
