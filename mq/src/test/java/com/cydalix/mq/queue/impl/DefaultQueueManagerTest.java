/*
 * Exercises DefaultQueueManager against a LevelDB store in fresh temporary folders. The tests
 * cover queues and items surviving stop and start, final deletion, id reuse and map file contents
 * under maxQueues, and a run file whose key lengths no longer match. They also cover local-only
 * name matching, the put/take health check at a call and at restart, and listener events and MBean
 * registration. Each test builds its own configuration through config() and changes only what it
 * needs before start().
 */
package com.cydalix.mq.queue.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.queue.MaxQueuesReachedException;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueConfiguration;
import com.cydalix.mq.queue.QueueConsumer;
import com.cydalix.mq.queue.QueueFatalException;
import com.cydalix.mq.queue.QueueInvalidStateException;
import com.cydalix.mq.queue.QueueManagerListener;
import com.cydalix.mq.queue.QueueTemporarySession;
import com.cydalix.mq.transcoder.LongTranscoder;
import com.cydalix.mq.transcoder.UTF8StringTranscoder;
import com.cydalix.mq.util.Priority;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultQueueManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Name "test", the given directory, a store in its "store" subdirectory, and JMX off unless a
     * test turns it on.
     */
    static QueueConfiguration config(File dir) {
        QueueConfiguration c = new QueueConfiguration();
        c.setName("test");
        c.setDirectory(dir.getPath());
        c.setDataStoreUrl("leveldb:" + new File(dir, "store").getPath());
        c.setJmxEnabled(false);
        return c;
    }

    /** Records every listener call as "event:queue". */
    static class Events implements QueueManagerListener {
        /**
         * A synchronized list, so appends from several threads do not interleave.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        public void notifyQueueCreated(Queue q) { log.add("created:" + q.getName()); }
        public void notifyQueueDestroyed(Queue q) { log.add("destroyed:" + q.getName()); }
        public void notifyAtLeastOneQueueConsumerStarted(Queue q) { log.add("started:" + q.getName()); }
        public void notifyAllQueueConsumersStopped(Queue q) { log.add("stopped:" + q.getName()); }
    }

    @Test
    public void queuesAndItemsComeBackAfterStopAndStartThenDelete() throws Exception {
        QueueConfiguration c = config(tmp.newFolder());
        DefaultQueueManager m = new DefaultQueueManager(c);
        Events events = new Events();
        m.addListener(events);
        m.start();
        Queue<String> a = m.createQueue("a", String.class, new UTF8StringTranscoder());
        Queue<PriorityMQMessage<String>> p = m.createPriorityQueue("p", String.class, new UTF8StringTranscoder());
        QueueTemporarySession<String> as = a.getTemporarySession();
        as.put("x");
        as.put("y");
        p.getTemporarySession().put(new PriorityMQMessage<String>(new Priority(5), "z"));
        // Creation events arrive in creation order, before any restart.
        assertEquals(Arrays.asList("created:a", "created:p"), events.log);
        m.stop();
        try {
            m.getQueue("a");
            fail();
        } catch (QueueInvalidStateException e) {
            // expected: the manager is stopped
        }

        // The run file now exists, so this start is a restart and runs the health check.
        m.start();
        // a restart runs the health check, which adds its own queue
        assertFalse(m.getFailedRestartHealthCheckTest());
        assertTrue(m.hasQueue(c.getHealthCheckQueueName()));
        // Three queues: a, p and the health check queue that the restart created.
        assertEquals(3, m.getQueueCount());
        Queue<String> a2 = m.getQueue("a");
        // The restart built new queue objects, but each one keeps its old id.
        assertNotSame(a, a2);
        assertEquals(a.getId(), a2.getId());
        QueueTemporarySession<String> as2 = a2.getTemporarySession();
        // Items come back from the store in their stored order.
        assertEquals("x", as2.take(1000));
        assertEquals("y", as2.take(1000));
        Queue<PriorityMQMessage<String>> p2 = m.getQueue("p");
        // The map file recorded the queue class, so p comes back as a priority queue.
        assertTrue(p2 instanceof DefaultPriorityQueue);
        QueueTemporarySession<PriorityMQMessage<String>> ps2 = p2.getTemporarySession();
        assertEquals("z", ps2.take(1000).getBody());
        // This item is still queued when delete() runs, so the empty m2 below shows that deleting
        // queues also removes their records.
        a2.getTemporarySession().put("left");

        m.delete();
        assertTrue(events.log.contains("destroyed:a"));
        assertFalse(m.getRunFile().exists());
        assertFalse(m.getMapFile().exists());
        try {
            // A deleted manager stays deleted: start() only accepts STOPPED.
            m.start();
            fail();
        } catch (QueueInvalidStateException e) {
            // expected: a deleted manager cannot start again
        }
        // the deleted queues left no record behind: a new manager finds nothing to load
        DefaultQueueManager m2 = new DefaultQueueManager(c);
        // No run file or map file is left, so this is a first start with nothing to load.
        m2.start();
        assertEquals(0, m2.getQueueCount());
        m2.stop();
    }

    @Test
    public void namesAreUniqueIdsStayBelowMaxQueuesAndDeleteRewritesTheMapFile() throws Exception {
        QueueConfiguration c = config(tmp.newFolder());
        // Only queue ids 0 and 1 are allowed.
        c.setMaxQueues(2);
        DefaultQueueManager m = new DefaultQueueManager(c);
        m.start();
        m.createQueue("a", String.class, new UTF8StringTranscoder());
        m.createQueue("b", String.class, new UTF8StringTranscoder());
        try {
            m.createQueue("a", String.class, new UTF8StringTranscoder());
            fail();
        } catch (QueueFatalException e) {
            // expected: the name is taken
        }
        try {
            m.createQueue("c", String.class, new UTF8StringTranscoder());
            fail();
        } catch (MaxQueuesReachedException e) {
            // expected: ids 0 and 1 are taken
        }
        assertTrue(m.deleteQueue("a"));
        // The second delete finds no queue by that name and returns false.
        assertFalse(m.deleteQueue("a"));
        // Only b's id 1 is left in the file that deleteQueue rewrote.
        assertEquals(Collections.singleton(1), QueueInfoFileUtil.readQueueInfoMap(m.getMapFile()).keySet());
        // the freed id is given out again, and the map file has the new queue at once
        assertEquals(0, m.createQueue("c", Long.class, new LongTranscoder()).getId());
        assertEquals(new QueueInfo("c", DefaultQueue.class, Long.class, LongTranscoder.class),
            QueueInfoFileUtil.readQueueInfoMap(m.getMapFile()).get(0));
        m.stop();
    }

    @Test
    public void runFileOfOtherByteLengthsFailsStart() throws Exception {
        File dir = tmp.newFolder();
        DefaultQueueManager m = new DefaultQueueManager(config(dir));
        m.start();
        m.stop();
        QueueConfiguration other = config(dir);
        // The test expects this item limit to change the key byte lengths, so the stored run file
        // no longer matches.
        other.setMaxItemsPerQueue(1000);
        DefaultQueueManager m2 = new DefaultQueueManager(other);
        try {
            m2.start();
            fail();
        } catch (QueueFatalException e) {
            // The failed start leaves the manager stopped.
            assertFalse(m2.isStarted());
        }
    }

    @Test
    public void localOnlyNamesAndHealthCheck() throws Exception {
        QueueConfiguration c = config(tmp.newFolder());
        // The next two assertions expect the pattern to match "TMP.reply" regardless of case and
        // not to match "work.tmp".
        c.addLocalOnly("tmp\\..*");
        DefaultQueueManager m = new DefaultQueueManager(c);
        m.start();
        assertTrue(m.createQueue("TMP.reply", String.class, new UTF8StringTranscoder()).isLocalOnly());
        assertFalse(m.createQueue("work.tmp", String.class, new UTF8StringTranscoder()).isLocalOnly());

        // a first start runs no health check; a call makes its queue, local only and left empty
        String hc = c.getHealthCheckQueueName();
        // A first start runs no health check, so its queue does not exist yet.
        assertFalse(m.hasQueue(hc));
        assertTrue(m.verifyQueuePutTakeSuccess());
        Queue<String> hq = m.getQueue(hc);
        assertTrue(hq.isLocalOnly());
        // The check took its own value back, so the queue it created is empty.
        assertEquals(0, hq.getSize());
        // a value left in the queue does not fail the check
        hq.getTemporarySession().put("stale");
        assertTrue(m.verifyQueuePutTakeSuccess());
        // The stale value was taken on the way to the check's own value.
        assertEquals(0, hq.getSize());

        // a health check queue that cannot hold strings fails the check, also at restart
        c.setHealthCheckQueueName("hc.longs");
        // A Long queue under the health check name makes the string put/take fail.
        m.createQueue("hc.longs", Long.class, new LongTranscoder());
        assertFalse(m.verifyQueuePutTakeSuccess());
        m.stop();
        // This restart runs the check on hc.longs, which fails and sets the flag.
        m.start();
        assertTrue(m.getFailedRestartHealthCheckTest());
        m.stop();
    }

    @Test
    public void consumerEventsReachListenersAndQueuesAreMXBeans() throws Exception {
        QueueConfiguration c = config(tmp.newFolder());
        // A fresh MBean server, so the registrations do not mix with those of other tests.
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        c.setJmxEnabled(true);
        c.setMBeanServer(server);
        DefaultQueueManager m = new DefaultQueueManager(c);
        Events events = new Events();
        m.addListener(events);
        m.start();
        Queue<String> q = m.createQueue("q", String.class, new UTF8StringTranscoder());
        // The name the manager builds from the JMX domain and the quoted queue name.
        ObjectName name = new ObjectName("com.cydalix.mq:type=Queue,name=\"q\"");
        assertEquals("q", server.getAttribute(name, "Name"));

        QueueConsumer<String> consumer = q.createConsumer();
        consumer.start();
        consumer.stop();
        // Consumer start and stop reach the listener through the manager's notify methods.
        assertEquals(Arrays.asList("created:q", "started:q", "stopped:q"), events.log);
        m.removeListener(events);
        consumer.start();
        // After removeListener, starting the consumer again logs nothing more.
        assertEquals(3, events.log.size());

        m.stop();
        // stop() unregistered the queue's MBean.
        assertFalse(server.isRegistered(name));
    }
}
