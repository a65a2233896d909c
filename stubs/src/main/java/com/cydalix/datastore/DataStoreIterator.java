/*
 * Stand-in for the maker's com.cydalix.datastore library, which can't be had: only what this project calls.
 */
package com.cydalix.datastore;

/**
 * A cursor over the records of a data store. It starts before the first record.
 */
public interface DataStoreIterator {

    /**
     * Moves onto the next record; the first call moves onto the first record.
     * @return False when there is no further record
     */
    public boolean next() throws DataStoreFatalException;

    /**
     * Moves onto the first record whose key is at or after the given key.
     * @return False when there is no such record
     */
    public boolean jump(byte[] key) throws DataStoreFatalException;

    /**
     * Gets the record the cursor is on.
     */
    public Record getRecord() throws DataStoreFatalException;

    public void close() throws DataStoreFatalException;

    /**
     * A key and its value.
     */
    public static class Record {
        private final byte[] key;
        private final byte[] value;

        public Record(byte[] key, byte[] value) {
            this.key = key;
            this.value = value;
        }

        public byte[] getKey() {
            return key;
        }

        public byte[] getValue() {
            return value;
        }
    }
}
