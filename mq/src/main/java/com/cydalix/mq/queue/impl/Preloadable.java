/*
 * Declares one method that hands an implementing class a data store iterator, and it may throw
 * store or queue exceptions.
 */
package com.cydalix.mq.queue.impl;

import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.datastore.DataStoreIterator;
import com.cydalix.mq.queue.QueueFatalException;

public interface Preloadable {
    void preload(DataStoreIterator iter) throws DataStoreFatalException, QueueFatalException;
}
