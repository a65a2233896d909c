/*
 * Tests the key and priority utilities: composite keys made of a queue id and an item id, the
 * rules for their byte lengths, priority messages and their 64-bit keys, the priority transcoder,
 * and the string form of keys. Ordering checks compare encoded keys with compareUnsigned, so a
 * passing test means a store sorting the same way iterates queues and items in the expected order.
 */
package com.cydalix.mq.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.queue.QueueConfiguration;
import com.cydalix.mq.queue.impl.DefaultQueueManager;
import com.cydalix.mq.transcoder.PriorityMQMessageTranscoder;
import com.cydalix.mq.transcoder.UTF8StringTranscoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeysAndPriorityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Unsigned lexicographic order, as the data store sorts keys. */
    private static int compareUnsigned(byte[] a, byte[] b) {
        // Masking with 0xFF maps bytes to 0..255, so 0x80 sorts after 0x7F; if one key is a prefix
        // of the other, the shorter sorts first, for example {1} before {1, 0}.
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int d = (a[i] & 0xFF) - (b[i] & 0xFF);
            if (d != 0) {
                return d;
            }
        }
        return a.length - b.length;
    }

    @Test
    public void keysRoundTripAndSortByQueueThenItem() {
        // A 2-byte queue id with a 4-byte item id allows 2^32 = 4294967296 items.
        CompositeKeyUtil util = new CompositeKeyUtil(2, 4);
        assertEquals(4294967296L, util.getMaxItems());
        // The values sit on byte boundaries: 255 to 256 crosses into a second byte, 4294967295 is
        // the largest 4-byte item id and 65535 the largest 2-byte queue id.
        long[] items = {0L, 1L, 255L, 256L, 4294967295L};
        int[] queues = {0, 1, 255, 256, 65535};
        List<byte[]> keys = new ArrayList<byte[]>();
        for (int q : queues) {
            for (long i : items) {
                byte[] key = util.encode(q, i);
                CompositeKey decoded = util.decode(key);
                assertEquals(q, decoded.getQueueId());
                assertEquals(i, decoded.getItemId());
                keys.add(key);
            }
        }
        // keys were made in (queue, item) order, which must be the store's order too
        for (int i = 1; i < keys.size(); i++) {
            assertTrue(compareUnsigned(keys.get(i - 1), keys.get(i)) < 0);
        }
        // a priority key util reads the queue id of a 4-byte item key, and its item 0 sorts before the queue's records
        PriorityCompositeKeyUtil putil = new PriorityCompositeKeyUtil(2, 8);
        assertEquals(256, putil.decode(util.encode(256, 7L)).getQueueId());
        // The key of a priority-0 message is used as a signed long and must come back unchanged
        // through encode and decode.
        long negativeKey = new PriorityMQMessage<String>(new Priority(0), "x").key();
        assertEquals(negativeKey, putil.decode(putil.encode(3, negativeKey)).getItemId());
        // This key sorts after item 0 of queue 3 and before queue 4's first key, so it stays
        // inside its own queue's range.
        assertTrue(compareUnsigned(putil.encode(3, 0L), putil.encode(3, negativeKey)) < 0);
        assertTrue(compareUnsigned(putil.encode(3, negativeKey), putil.encode(4, 0L)) < 0);
    }

    @Test
    public void byteLengthRules() {
        // The lengths are exact at the boundary: getMaxQueueId(2) + 1 still needs 2 bytes and one
        // more needs 3, just as 256 needs 1 byte; the item-id rule behaves the same way at 4
        // bytes.
        assertEquals(2, CompositeKeyUtil.getQueueIdByteLength(CompositeKeyUtil.getMaxQueueId(2) + 1));
        assertEquals(3, CompositeKeyUtil.getQueueIdByteLength(CompositeKeyUtil.getMaxQueueId(2) + 2));
        assertEquals(1, CompositeKeyUtil.getQueueIdByteLength(256));
        assertEquals(4, CompositeKeyUtil.getItemIdByteLength(CompositeKeyUtil.getMaxItemId(4) + 1));
        assertEquals(5, CompositeKeyUtil.getItemIdByteLength(CompositeKeyUtil.getMaxItemId(4) + 2));
        // Each call must throw IllegalArgumentException: 0 for the queue length rule, -1 for the
        // item length rule, queue and item widths of 5 and 9 bytes, and a cap of 0 items per
        // queue.
        for (Runnable r : new Runnable[] {
                () -> CompositeKeyUtil.getQueueIdByteLength(0),
                () -> CompositeKeyUtil.getItemIdByteLength(-1),
                () -> CompositeKeyUtil.getMaxQueueId(5),
                () -> CompositeKeyUtil.getMaxItemId(9),
                () -> new QueueConfiguration().setMaxItemsPerQueue(0) }) {
            try {
                r.run();
                fail("expected IllegalArgumentException");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void messagesOrderByPriorityTimestampSequenceAndKeysRoundTrip() {
        // The arguments are transfer attempts, transfer count, log item identifier, priority,
        // timestamp and sequence, matching the getters checked in the transcoder test.
        PriorityMQMessage<String> p1 = new PriorityMQMessage<String>((short) 0, (short) 0, "", new Priority(1), 500L, 0);
        PriorityMQMessage<String> p0late = new PriorityMQMessage<String>((short) 0, (short) 0, "", new Priority(0), 900L, 0);
        PriorityMQMessage<String> p0early = new PriorityMQMessage<String>((short) 0, (short) 0, "", new Priority(0), 100L, 5);
        PriorityMQMessage<String> p0earlyNext = new PriorityMQMessage<String>((short) 0, (short) 0, "", new Priority(0), 100L, 6);
        // java.util.PriorityQueue polls in natural order: priority first, then timestamp, then
        // sequence, so p1 comes last even though its timestamp of 500 is earlier than p0late's
        // 900.
        PriorityQueue<PriorityMQMessage<String>> pq = new PriorityQueue<PriorityMQMessage<String>>();
        List<PriorityMQMessage<String>> expected = new ArrayList<PriorityMQMessage<String>>();
        Collections.addAll(expected, p0early, p0earlyNext, p0late, p1);
        pq.addAll(expected);
        for (PriorityMQMessage<String> m : expected) {
            // The identity check proves each poll returns the very instance expected at that
            // place.
            assertTrue(m == pq.poll());
        }

        // Splits the 64-bit key back into priority 0, timestamp 100 and sequence 6.
        PriorityMQMessage.Key key = new PriorityMQMessage.Key(p0earlyNext.key());
        assertEquals(0, key.getPriority().intValue());
        assertEquals(100L, key.getTimestamp());
        assertEquals(6, key.getSequence().intValue());
        assertEquals(p0earlyNext.key(), key.getKey());
        // ByteBuffer writes the long big-endian, so the byte-array constructor must read the same
        // 8 bytes back to the same key.
        assertEquals(p0earlyNext.key(), new PriorityMQMessage.Key(java.nio.ByteBuffer.allocate(8).putLong(p0earlyNext.key()).array()).getKey());
        // The compact form of this key is "0:100:6", and fromCompactString must parse it back to
        // the same key.
        assertEquals("0:100:6", key.toCompactString(""));
        assertEquals(p0earlyNext.key(), PriorityMQMessage.Key.fromCompactString("0:100:6").getKey());
    }

    @Test
    public void priorityTranscoderRoundTripAndLegacyPath() {
        PriorityMQMessageTranscoder<String> tc = new PriorityMQMessageTranscoder<String>(new UTF8StringTranscoder());
        // Transfer attempts 2, transfer count 1, priority 9 and sequence 3 must all survive the
        // round trip.
        PriorityMQMessage<String> m = new PriorityMQMessage<String>((short) 2, (short) 1, "log-7", new Priority(9), 123456789L, 3);
        // A non-ASCII body checks that the UTF-8 bytes of the body round-trip as well.
        m.setBody("héllo");
        PriorityMQMessage<String> back = tc.decode(tc.encode(m));
        assertEquals("héllo", back.getBody());
        assertEquals(m.key(), back.key());
        assertEquals(2, back.getTransferAttemptsCount());
        assertEquals(1, back.getTransferCount());
        assertEquals("log-7", back.getLogItemIdentifier());

        // bytes written by the element transcoder alone come back with the minimum priority
        PriorityMQMessage<String> legacy = tc.decode(new UTF8StringTranscoder().encode("an old value"));
        assertEquals("an old value", legacy.getBody());
        assertEquals(Priority.MIN_PRIORITY.intValue(), legacy.getPriority().intValue());
    }

    @Test
    public void queueStringUtilKeysRoundTrip() throws Exception {
        // The manager is built but never started; QueueStringUtil gets it at construction, and
        // stop runs in finally.
        File dir = tmp.newFolder();
        QueueConfiguration config = new QueueConfiguration();
        config.setJmxEnabled(false);
        config.setDirectory(dir.getPath());
        config.setDataStoreUrl("leveldb:" + new File(dir, "store").getPath());
        DefaultQueueManager manager = new DefaultQueueManager(config);
        try {
            QueueStringUtil util = new QueueStringUtil(manager);
            PriorityCompositeKeyUtil putil = new PriorityCompositeKeyUtil(2, 8);
            // A key built from priority 4, timestamp 77 and the Tiny value 2, then encoded for
            // queue 12.
            PriorityMQMessage.Key pkey = new PriorityMQMessage.Key(new Priority(4), 77L, new Tiny(2));
            byte[] key = putil.encode(12, pkey.getKey());
            // The string form must restore the exact key bytes through keyFromString and the same
            // priority key through priorityFromString.
            String s = util.keyToString(key, 12, pkey.getKey(), pkey);
            assertArrayEquals(key, util.keyFromString(s));
            assertEquals(pkey.getKey(), util.priorityFromString(s).getKey());
        } finally {
            manager.stop();
        }
    }
}
