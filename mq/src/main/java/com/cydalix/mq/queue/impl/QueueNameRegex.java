/*
 * Wraps one regular expression compiled case-insensitively. matches requires the whole name to
 * match, so 'orders.*' matches 'ORDERS.eu' but not 'x.orders'. Equality and hashing use the
 * pattern's source text.
 */
package com.cydalix.mq.queue.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueueNameRegex {

    private final Pattern pattern;

    public QueueNameRegex(String regex) {
        this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    public boolean matches(String queueName) {
        Matcher matcher = pattern.matcher(queueName);
        return matcher.matches();
    }

    public String toString() {
        return pattern.pattern();
    }

    /**
     * Compares source text only, so 'a.*' and 'A.*' are unequal even though they match the same
     * names.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof QueueNameRegex)) {
            return false;
        }
        QueueNameRegex other = (QueueNameRegex)obj;
        return other.pattern.pattern().equals(this.pattern.pattern());
    }

    public int hashCode() {
        int hash = 5;
        hash = 31 * hash + (this.pattern != null ? this.pattern.pattern().hashCode() : 0);
        return hash;
    }

}
