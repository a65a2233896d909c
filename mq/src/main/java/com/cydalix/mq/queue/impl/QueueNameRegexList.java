/*
 * Keeps distinct QueueNameRegex patterns in insertion order and reports whether any one of them
 * fully matches a queue name. add and contains compile the string and compare by pattern text, so
 * adding the same text twice keeps one entry. An empty list matches no name.
 */
package com.cydalix.mq.queue.impl;

import java.util.ArrayList;

public class QueueNameRegexList {

    private final ArrayList<QueueNameRegex> queueNameRegexList = new ArrayList<QueueNameRegex>();

    public QueueNameRegexList() {
        // do nothing
    }

    public boolean contains(String queueNameRegex) {
        QueueNameRegex qnr = new QueueNameRegex(queueNameRegex);
        return queueNameRegexList.contains(qnr);
    }

    public void add(String queueNameRegex) {
        QueueNameRegex qnr = new QueueNameRegex(queueNameRegex);
        if (queueNameRegexList.contains(qnr)) {
            return;
        }
        queueNameRegexList.add(qnr);
    }

    public boolean matches(String queueName) {
        for (QueueNameRegex qnr : queueNameRegexList) {
            if (qnr.matches(queueName)) {
                return true;
            }
        }
        return false;
    }

}
