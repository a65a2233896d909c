/*
 * Stand-in for the maker's com.cydalix.commons.util library, which can't be had: only what this project calls.
 */
package com.cydalix.commons.util;

import java.util.List;

public class LoadBalancedLists {
    private LoadBalancedLists() {
    }

    /**
     * @return A view of the list whose every call holds the view's lock
     */
    public static <E> LoadBalancedList<E> synchronizedList(final LoadBalancedList<E> list) {
        return new LoadBalancedList<E>() {
            public synchronized E getNext() {
                return list.getNext();
            }

            public synchronized void set(E value, int weight) {
                list.set(value, weight);
            }

            public synchronized boolean remove(E value) {
                return list.remove(value);
            }

            public synchronized void clear() {
                list.clear();
            }

            public synchronized int getSize() {
                return list.getSize();
            }

            public synchronized List<Node<E>> getValues() {
                return list.getValues();
            }
        };
    }
}
