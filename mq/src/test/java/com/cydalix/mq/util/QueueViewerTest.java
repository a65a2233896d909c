/*
 * Checks that QueueViewer prints the queues a stopped DefaultQueueManager left in its leveldb
 * store. The test fills three queues: two items in "q", none in "empty", and one priority item in
 * "p". It stops the manager and opens a viewer on the same configuration. It then checks the dump
 * of one queue and of all queues. A header is "##" plus the QueueInfo as JSON. Each record is a
 * "#" JSON line with the hex key, queueId and itemId, followed by a line with the value in hex.
 */
package com.cydalix.mq.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydalix.commons.util.HexUtil;
import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueConfiguration;
import com.cydalix.mq.queue.QueueTemporarySession;
import com.cydalix.mq.queue.impl.DefaultQueue;
import com.cydalix.mq.queue.impl.DefaultQueueManager;
import com.cydalix.mq.queue.impl.QueueInfo;
import com.cydalix.mq.transcoder.UTF8StringTranscoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueueViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Gives the text the expected value lines carry for a string under UTF8StringTranscoder: its
     * UTF-8 bytes as lower-case hex.
     */
    private static String hex(String s) throws Exception {
        return HexUtil.toHexString(s.getBytes("UTF-8"));
    }

    @Test
    public void dumpsTheQueuesAStoppedManagerLeft() throws Exception {
        File dir = tmp.newFolder();
        QueueConfiguration c = new QueueConfiguration();
        c.setName("viewed");
        c.setDirectory(dir.getPath());
        // The store sits in a subfolder of the queue directory, and its URL must have the
        // "leveldb:" form.
        c.setDataStoreUrl("leveldb:" + new File(dir, "store").getPath());
        c.setJmxEnabled(false);
        DefaultQueueManager m = new DefaultQueueManager(c);
        m.start();
        Queue<String> q = m.createQueue("q", String.class, new UTF8StringTranscoder());
        // Items go in through a temporary session. The asserts below expect "q" to be queue 0,
        // with item ids 0 and 1 in put order.
        QueueTemporarySession<String> s = q.getTemporarySession();
        s.put("hello");
        s.put("world");
        // This queue stays empty, so that the dump of all queues can show it prints no header.
        m.createQueue("empty", String.class, new UTF8StringTranscoder());
        Queue<PriorityMQMessage<String>> p = m.createPriorityQueue("p", String.class, new UTF8StringTranscoder());
        p.getTemporarySession().put(new PriorityMQMessage<String>(new Priority(1), "prio"));
        m.stop();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream flushes on each write and uses UTF-8, so bytes can be decoded at once.
        QueueViewer viewer = new QueueViewer(c, new PrintStream(bytes, true, "UTF-8"));
        try {
            assertFalse(viewer.hasQueue("unknown"));
            viewer.dump("q");
            // A trailing newline does not add a line, since String.split drops trailing empty
            // strings.
            String[] lines = bytes.toString("UTF-8").split("\n");
            // a header, then a key line and a value line for each record, and nothing of the next queue
            assertEquals(5, lines.length);
            assertTrue(lines[0].startsWith("##"));
            assertEquals(new QueueInfo("q", DefaultQueue.class, String.class, UTF8StringTranscoder.class),
                new ObjectMapper().readValue(lines[0].substring(2), QueueInfo.class));
            // Expected keys are encoded from queue id and item id, the same pair the JSON shows.
            CompositeKeyUtil keys = new CompositeKeyUtil(2, 4);
            // The test checks only a prefix, so fields after itemId do not matter.
            assertTrue(lines[1].startsWith("#{\"key\":\"" + HexUtil.toHexString(keys.encode(0, 0)) + "\",\"queueId\":0,\"itemId\":0"));
            assertEquals(hex("hello"), lines[2]);
            assertTrue(lines[3].startsWith("#{\"key\":\"" + HexUtil.toHexString(keys.encode(0, 1)) + "\",\"queueId\":0,\"itemId\":1"));
            assertEquals(hex("world"), lines[4]);

            // all queues: the empty ones print nothing
            bytes.reset();
            viewer.dump();
            String all = bytes.toString("UTF-8");
            // The count of headers is the number of pieces minus one. For example, "##q…##p…"
            // splits into "", "q…" and "p…", which gives 2, for "q" and "p".
            assertEquals(2, all.split("##").length - 1);
            assertTrue(all.contains("\"queueName\":\"p\""));
            assertTrue(all.contains(hex("prio")));
        } finally {
            // The viewer is cleaned up even when an assert fails.
            viewer.cleanup();
        }
    }
}
