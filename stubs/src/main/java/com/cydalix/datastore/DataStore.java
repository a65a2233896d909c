/*
 * Stand-in for the maker's com.cydalix.datastore library, which can't be had: only what this project calls.
 */
package com.cydalix.datastore;

/**
 * A persistent key-value store of byte arrays. Opened with {@link DataStoreFactory#open(String)}.
 */
public interface DataStore {

    /**
     * @throws RecordNotFoundException if no record is stored under the key
     */
    public byte[] getRecord(byte[] key) throws DataStoreFatalException;

    public void setRecord(byte[] key, byte[] value) throws DataStoreFatalException;

    public void deleteRecord(byte[] key) throws DataStoreFatalException;

    /**
     * Gets a cursor over all records, keys in ascending unsigned byte order.
     */
    public DataStoreIterator getAscendingIterator() throws DataStoreFatalException;

    public boolean hasAscendingIteratorSupport();

    public void close() throws DataStoreFatalException;
}
