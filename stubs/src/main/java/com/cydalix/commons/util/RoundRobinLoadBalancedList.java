/*
 * Stand-in for the maker's com.cydalix.commons.util library, which can't be had: only what this project calls.
 */
package com.cydalix.commons.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Weighted round robin: each value is handed out weight times in a row before the next value's turn, so over one
 * round every value comes in proportion to its weight. Not thread-safe; see {@link LoadBalancedLists}.
 */
public class RoundRobinLoadBalancedList<E> implements LoadBalancedList<E> {
    private final List<Node<E>> nodes = new ArrayList<Node<E>>();
    private int index;
    private int served;

    @Override
    public E getNext() {
        if (nodes.isEmpty()) {
            return null;
        }
        if (index >= nodes.size()) {
            index = 0;
            served = 0;
        }
        Node<E> node = nodes.get(index);
        if (++served >= node.getWeight()) {
            index++;
            served = 0;
        }
        return node.getValue();
    }

    @Override
    public void set(E value, int weight) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getValue().equals(value)) {
                nodes.set(i, new Node<E>(value, weight));
                return;
            }
        }
        nodes.add(new Node<E>(value, weight));
    }

    @Override
    public boolean remove(E value) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getValue().equals(value)) {
                nodes.remove(i);
                if (i < index) {
                    index--;
                } else if (i == index) {
                    served = 0;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        nodes.clear();
        index = 0;
        served = 0;
    }

    @Override
    public int getSize() {
        return nodes.size();
    }

    @Override
    public List<Node<E>> getValues() {
        return new ArrayList<Node<E>>(nodes);
    }
}
