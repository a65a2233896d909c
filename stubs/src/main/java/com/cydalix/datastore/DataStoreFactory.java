/*
 * Stand-in for the maker's com.cydalix.datastore library, which can't be had: the one way this project opens a
 * store, backed by leveldb (org.iq80.leveldb) on disk.
 */
package com.cydalix.datastore;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

/**
 * Opens a data store from its URL, "leveldb:&lt;directory&gt;" (for example "leveldb:data/mq.db").
 */
public class DataStoreFactory {
    private static final String PREFIX = "leveldb:";

    private DataStoreFactory() {
    }

    public static DataStore open(String url) throws DataStoreFatalException {
        if (url == null || !url.startsWith(PREFIX) || url.length() == PREFIX.length()) {
            throw new DataStoreFatalException("Unsupported data store url '" + url + "', expected " + PREFIX + "<directory>");
        }
        try {
            return new LevelDbDataStore(Iq80DBFactory.factory.open(new File(url.substring(PREFIX.length())), new Options().createIfMissing(true)));
        } catch (IOException e) {
            throw new DataStoreFatalException("Unable to open data store " + url, e);
        }
    }

    private static class LevelDbDataStore implements DataStore {
        private final DB db;

        LevelDbDataStore(DB db) {
            this.db = db;
        }

        @Override
        public byte[] getRecord(byte[] key) throws DataStoreFatalException {
            byte[] value;
            try {
                value = db.get(key);
            } catch (RuntimeException e) {
                throw new DataStoreFatalException("Unable to get record", e);
            }
            if (value == null) {
                throw new RecordNotFoundException("Record not found");
            }
            return value;
        }

        @Override
        public void setRecord(byte[] key, byte[] value) throws DataStoreFatalException {
            try {
                db.put(key, value);
            } catch (RuntimeException e) {
                throw new DataStoreFatalException("Unable to set record", e);
            }
        }

        @Override
        public void deleteRecord(byte[] key) throws DataStoreFatalException {
            try {
                db.delete(key);
            } catch (RuntimeException e) {
                throw new DataStoreFatalException("Unable to delete record", e);
            }
        }

        @Override
        public DataStoreIterator getAscendingIterator() throws DataStoreFatalException {
            try {
                return new LevelDbIterator(db.iterator());
            } catch (RuntimeException e) {
                throw new DataStoreFatalException("Unable to create iterator", e);
            }
        }

        @Override
        public boolean hasAscendingIteratorSupport() {
            return true;
        }

        @Override
        public void close() throws DataStoreFatalException {
            try {
                db.close();
            } catch (IOException e) {
                throw new DataStoreFatalException("Unable to close data store", e);
            }
        }
    }

    private static class LevelDbIterator implements DataStoreIterator {
        private final DBIterator iterator;
        private boolean positioned;
        private Record current;

        LevelDbIterator(DBIterator iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean next() throws DataStoreFatalException {
            if (!positioned) {
                iterator.seekToFirst();
                positioned = true;
            }
            return move();
        }

        @Override
        public boolean jump(byte[] key) throws DataStoreFatalException {
            iterator.seek(key);
            positioned = true;
            return move();
        }

        private boolean move() {
            if (!iterator.hasNext()) {
                current = null;
                return false;
            }
            Map.Entry<byte[], byte[]> entry = iterator.next();
            current = new Record(entry.getKey(), entry.getValue());
            return true;
        }

        @Override
        public Record getRecord() throws DataStoreFatalException {
            if (current == null) {
                throw new DataStoreFatalException("The iterator is not on a record");
            }
            return current;
        }

        @Override
        public void close() throws DataStoreFatalException {
            try {
                iterator.close();
            } catch (IOException e) {
                throw new DataStoreFatalException("Unable to close iterator", e);
            }
        }
    }
}
