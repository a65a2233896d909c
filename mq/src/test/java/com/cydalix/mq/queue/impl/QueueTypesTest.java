/*
 * Drives the queue manager end to end against a store kept in a temporary folder. Each test starts
 * a manager with its own per-queue item cap, creates queues of the FIFO, direct, priority and
 * direct priority kinds, and works them through temporary sessions, producers, consumers and
 * prosumers. The tests cover ordering across a restart, the blocking and timeout rules on full and
 * empty queues, session life cycles, listener events, purge and delete checked against raw store
 * records, and the counters and rates. tearDown stops the worker threads first, then the manager
 * if a test left it running.
 */
package com.cydalix.mq.queue.impl;

import static org.junit.Assert.*;

import com.cydalix.datastore.DataStoreIterator;
import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueConfiguration;
import com.cydalix.mq.queue.QueueConsumer;
import com.cydalix.mq.queue.QueueInvalidStateException;
import com.cydalix.mq.queue.QueueIsFullException;
import com.cydalix.mq.queue.QueueListener;
import com.cydalix.mq.queue.QueueManagerListener;
import com.cydalix.mq.queue.QueueProducer;
import com.cydalix.mq.queue.QueueProsumer;
import com.cydalix.mq.queue.QueueTemporarySession;
import com.cydalix.mq.queue.QueueTimeoutException;
import com.cydalix.mq.transcoder.UTF8StringTranscoder;
import com.cydalix.mq.util.CompositeKeyUtil;
import com.cydalix.mq.util.Priority;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueueTypesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by start; stays null when a test fails before start, which is why tearDown checks it.
     */
    private DefaultQueueManager manager;
    /**
     * Runs the puts and takes that must block, so the test thread can watch them wait; shutdownNow
     * in tearDown interrupts any still waiting.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @After
    public void tearDown() throws Exception {
        executor.shutdownNow();
        if (manager != null && manager.isStarted()) {
            manager.stop();
        }
    }

    /**
     * The store lives inside a fresh folder, so nothing carries over between tests, while stopping
     * and starting the same manager reopens the same store; maxItemsPerQueue is the per-queue item
     * cap, for example 2 in putOnFullQueue.
     */
    private void start(long maxItemsPerQueue) throws Exception {
        File dir = folder.newFolder();
        QueueConfiguration config = new QueueConfiguration();
        config.setDirectory(dir.getPath());
        config.setDataStoreUrl("leveldb:" + new File(dir, "store").getPath());
        config.setJmxEnabled(false);
        config.setMaxItemsPerQueue(maxItemsPerQueue);
        manager = new DefaultQueueManager(config);
        manager.start();
    }

    /**
     * Creates a queue of an explicit implementation class; the direct kinds are made only this way
     * in these tests.
     */
    private Queue<String> stringQueue(Class<? extends InitializingQueue> type, String name) throws Exception {
        return manager.createQueue(type, null, name, String.class, new UTF8StringTranscoder());
    }

    private static PriorityMQMessage<String> msg(int priority, String body) {
        return new PriorityMQMessage<String>(new Priority(priority), body);
    }

    /**
     * Unwraps priority messages so FIFO and priority queues can share takeAll and the string
     * assertions.
     */
    private static String body(Object o) {
        return o instanceof PriorityMQMessage ? (String)((PriorityMQMessage)o).getBody() : (String)o;
    }

    /**
     * Uses the no-argument take, which returns null on an empty queue, so the loop drains the
     * queue and ends without blocking.
     */
    private static List<String> takeAll(Queue q) throws Exception {
        List<String> out = new ArrayList<String>();
        Object o;
        while ((o = q.getTemporarySession().take()) != null) {
            out.add(body(o));
        }
        return out;
    }

    /**
     * Scans the whole store in ascending order and counts records whose key decodes to queueId;
     * the queue id leads each key, so only that part of the decoded key is used.
     */
    private int storedRecords(int queueId) throws Exception {
        CompositeKeyUtil anyKey = new CompositeKeyUtil(2, 8);
        DataStoreIterator it = manager.getDataStore().getAscendingIterator();
        int n = 0;
        try {
            while (it.next()) {
                n += anyKey.decode(it.getRecord().getKey()).getQueueId() == queueId ? 1 : 0;
            }
        } finally {
            // Closed in finally so the iterator is released even when decoding a key throws.
            it.close();
        }
        return n;
    }

    /**
     * Waits at most 5 seconds; the ExecutionException carries the task's own exception, whose type
     * is checked, and a TimeoutException from get escapes and fails the test.
     */
    private static void assertFails(Future<?> f, Class<? extends Exception> type) throws Exception {
        try {
            f.get(5, TimeUnit.SECONDS);
            fail("expected " + type.getSimpleName());
        } catch (ExecutionException e) {
            assertTrue(e.getCause().toString(), type.isInstance(e.getCause()));
        }
    }

    @Test
    public void itemsComeOutInOrderForEachTypeAlsoAfterRestart() throws Exception {
        // 200 items per queue take 1-byte item ids (0..255), so the FIFO queues wrap past id 255
        start(200);
        // The plain factory method must yield a DefaultQueue and the priority one a
        // DefaultPriorityQueue, as the next assertion checks.
        Queue<String> fifo = manager.createQueue("default", String.class, new UTF8StringTranscoder());
        Queue<String> direct = stringQueue(DirectQueue.class, "direct");
        Queue<PriorityMQMessage<String>> prio = manager.createPriorityQueue("prio", String.class, new UTF8StringTranscoder());
        Queue<PriorityMQMessage<String>> directPrio = (Queue)stringQueue(DirectPriorityQueue.class, "directPrio");
        assertTrue(fifo instanceof DefaultQueue && prio instanceof DefaultPriorityQueue);

        List<String> fifoExpected = new ArrayList<String>();
        List<String> prioExpected = new ArrayList<String>();
        // These 150 put-and-take rounds move each FIFO queue's item ids forward, so the real items
        // below start at id 150 and must stay in order while the ids wrap.
        for (Queue<String> q : new Queue[] { fifo, direct }) {
            for (int i = 0; i < 150; i++) {
                q.getTemporarySession().put("x" + i);
            }
            assertEquals(150, takeAll(q).size());
        }
        // priorities 1, 2, 3 in turn
        for (int i = 0; i < 150; i++) {
            // fifoExpected holds i0 to i149 in put order.
            fifoExpected.add("i" + i);
            fifo.getTemporarySession().put("i" + i);
            direct.getTemporarySession().put("i" + i);
            prio.getTemporarySession().put(msg(i % 3 + 1, "p" + i));
            directPrio.getTemporarySession().put(msg(i % 3 + 1, "p" + i));
        }
        // Expected priority order is every priority-1 item, then every priority-2 item, then
        // priority 3, each group in put order: p0, p3, ..., p147, p1, p4, and so on; the lower
        // number comes out first.
        for (int p = 0; p < 3; p++) {
            for (int i = p; i < 150; i += 3) {
                prioExpected.add("p" + i);
            }
        }
        // take(0) returns at once when an item is present; each queue gives up its first item,
        // which is then dropped from both expected lists.
        assertEquals("i0", fifo.getTemporarySession().take(0));
        assertEquals("i0", direct.getTemporarySession().take(0));
        assertEquals("p0", body(prio.getTemporarySession().take(0)));
        assertEquals("p0", body(directPrio.getTemporarySession().take(0)));
        fifoExpected.remove(0);
        prioExpected.remove(0);
        // a stored message stamped ahead of the clock: later puts must still sort after it, so the
        // sequence runs from 101 past 127, where the timestamp moves on by 1 ms
        PriorityMQMessage<String> ahead = msg(3, "ahead");
        // Priority 3 places the message among the last group; its timestamp lies ten minutes
        // ahead, so it sorts after every stored priority-3 item, and the new priority-3 puts after
        // the restart must still sort after it.
        ahead.setTimestamp(System.currentTimeMillis() + 600000);
        ahead.setSequence(100);
        // Only the prio queue gets this message, which is why the check below adds "ahead" just
        // for that name.
        prio.getTemporarySession().put(ahead);

        // The restart reopens the store, so queue types, transcoders and contents must all come
        // back from what was persisted.
        manager.stop();
        manager.start();
        for (String name : new String[] { "default", "direct" }) {
            // 150 items were put and one was taken, leaving 149 in each FIFO queue.
            assertEquals(149, manager.getQueue(name).getSize());
            assertEquals(fifoExpected, takeAll(manager.getQueue(name)));
        }
        for (String name : new String[] { "prio", "directPrio" }) {
            Queue q = manager.getQueue(name);
            List<String> expected = new ArrayList<String>(prioExpected);
            if (name.equals("prio")) {
                expected.add("ahead");
            }
            // Fifty more priority-3 items put after the restart must come out after everything
            // already stored, including "ahead" in prio.
            for (int i = 0; i < 50; i++) {
                q.getTemporarySession().put(msg(3, "n" + i));
                expected.add("n" + i);
            }
            assertEquals(expected, takeAll(q));
        }
        // Both the queue class and the transcoder type must survive the restart.
        assertTrue(manager.getQueue("directPrio") instanceof DirectPriorityQueue);
        assertEquals(UTF8StringTranscoder.class, manager.getQueue("prio").getTranscoderType());
    }

    @Test
    public void putOnFullQueue() throws Exception {
        // A cap of 2 lets two puts fill the queue.
        start(2);
        final Queue<String> q = manager.createQueue("full", String.class, new UTF8StringTranscoder());
        final QueueTemporarySession<String> s = q.getTemporarySession();
        s.put("a");
        // offer returns true while there is room.
        assertTrue(s.offer("b"));
        try {
            // A put without a timeout on a full queue throws QueueIsFullException instead of
            // waiting.
            s.put("c");
            fail();
        } catch (QueueIsFullException e) {
        }
        // offer and put with a timeout of 0 report a full queue by returning false.
        assertFalse(s.offer("c"));
        assertFalse(s.put("c", 0));
        long t0 = System.nanoTime();
        try {
            // A positive timeout waits at least that long, then throws QueueTimeoutException.
            s.put("c", 100);
            fail();
        } catch (QueueTimeoutException e) {
            assertTrue(System.nanoTime() - t0 >= TimeUnit.MILLISECONDS.toNanos(100));
        }
        // None of the refused puts changed the size.
        assertEquals(2, q.getSize());

        // a waiting put goes in once a take makes room
        Future<Boolean> put = executor.submit(() -> s.put("c", 5000));
        // The pause lets the background put reach its wait before the test checks that it is still
        // blocked.
        Thread.sleep(100);
        assertFalse(put.isDone());
        assertEquals("a", s.take());
        // The take frees one slot, so the waiting put returns true well within its 5-second
        // timeout.
        assertTrue(put.get(5, TimeUnit.SECONDS));
        // The waiting put lands behind b, so the order stays a, b, c.
        assertEquals("b", s.take());
        assertEquals("c", s.take());
    }

    @Test
    public void takeOnEmptyQueueFollowsTheTimeoutRule() throws Exception {
        start(100);
        // Uses a DirectQueue, so the timeout rules are checked on that kind.
        final Queue<String> q = stringQueue(DirectQueue.class, "empty");
        final QueueTemporarySession<String> s = q.getTemporarySession();
        // On an empty queue both take() and take(0) return null rather than waiting.
        assertNull(s.take());
        assertNull(s.take(0));
        long t0 = System.nanoTime();
        try {
            // A positive timeout waits at least 100 ms, then throws QueueTimeoutException.
            s.take(100);
            fail();
        } catch (QueueTimeoutException e) {
            assertTrue(System.nanoTime() - t0 >= TimeUnit.MILLISECONDS.toNanos(100));
        }

        // less than 0 waits for a put
        Callable<String> waitingTake = () -> s.take(-1);
        // The same waiting take is reused below for the shutdown case.
        Future<String> take = executor.submit(waitingTake);
        Thread.sleep(100);
        assertFalse(take.isDone());
        s.put("x");
        assertEquals("x", take.get(5, TimeUnit.SECONDS));

        // a busy lock: 0 gives null, more than 0 times out
        s.put("y");
        ((BaseQueue)q).lock.lock();
        try {
            // Both takes run in worker threads while the test thread holds the lock, so they find
            // it busy even though y is in the queue.
            assertNull(executor.submit(() -> s.take(0)).get(5, TimeUnit.SECONDS));
            assertFails(executor.submit(() -> s.take(50)), QueueTimeoutException.class);
        } finally {
            ((BaseQueue)q).lock.unlock();
        }
        // Once the lock is released, y is still there, so neither busy take removed it.
        assertEquals("y", s.take(0));

        // shutdown wakes a waiting taker and refuses further puts and takes
        take = executor.submit(waitingTake);
        Thread.sleep(100);
        q.shutdown();
        // The taker blocked in take(-1) is woken by shutdown and fails with
        // QueueInvalidStateException instead of hanging.
        assertFails(take, QueueInvalidStateException.class);
        assertFalse(q.isValid());
        try {
            s.put("z");
            fail();
        } catch (QueueInvalidStateException e) {
        }
    }

    @Test
    public void stoppedOrDestroyedSessionsRefusePutsAndTakes() throws Exception {
        start(100);
        Queue<String> q = manager.createQueue("sessions", String.class, new UTF8StringTranscoder());
        QueueProducer<String> producer = q.createProducer();
        QueueConsumer<String> consumer = q.createConsumer();
        QueueProsumer<String> prosumer = q.createProsumer();
        // Each session gets its own id.
        assertNotEquals(producer.getId(), consumer.getId());
        // The three created sessions are counted; temporary sessions are not.
        assertEquals(3, q.getSessionCount());
        // Sessions must be started before put or take; after stop the same calls are refused.
        producer.start();
        consumer.start();
        producer.put("a");
        assertEquals("a", consumer.take());
        producer.stop();
        consumer.stop();
        // Each call must throw QueueInvalidStateException: a put on the stopped producer, take(0)
        // on the stopped consumer and offer on the destroyed prosumer.
        for (Callable<?> refused : new Callable[] {
                () -> { producer.put("b"); return null; },
                () -> consumer.take(0),
                () -> { prosumer.destroy(); return prosumer.offer("b"); } }) {
            try {
                refused.call();
                fail();
            } catch (QueueInvalidStateException e) {
            }
        }
        // Destroying the prosumer removed it from the count, while the stopped producer and
        // consumer still count.
        assertEquals(2, q.getSessionCount());
        q.destroyAllSessions();
        assertEquals(0, q.getSessionCount());
        // destroyAllSessions also invalidates sessions that were only stopped.
        assertFalse(producer.isValid() || consumer.isValid());
    }

    @Test
    public void consumerAndNotEmptyEvents() throws Exception {
        start(100);
        final List<String> events = new ArrayList<String>();
        // Records only the consumer events; the create and destroy callbacks are left empty.
        manager.addListener(new QueueManagerListener() {
            public void notifyQueueCreated(Queue q) {
            }
            public void notifyQueueDestroyed(Queue q) {
            }
            public void notifyAtLeastOneQueueConsumerStarted(Queue q) {
                events.add("started " + q.getName());
            }
            public void notifyAllQueueConsumersStopped(Queue q) {
                events.add("stopped " + q.getName());
            }
        });
        Queue<PriorityMQMessage<String>> q = manager.createPriorityQueue("events", String.class, new UTF8StringTranscoder());
        q.setQueueListener(new QueueListener() {
            public void onNotEmpty(Queue queue) {
                events.add("notEmpty " + queue.getName());
            }
        });
        QueueConsumer<PriorityMQMessage<String>> c1 = q.createConsumer();
        QueueConsumer<PriorityMQMessage<String>> c2 = q.createConsumer();
        QueueProducer<PriorityMQMessage<String>> p = q.createProducer();
        p.start();
        c1.start();
        c2.start();
        // Two started consumers and one started producer are counted.
        assertEquals(2, q.getConsumerCount());
        assertEquals(1, q.getProducerCount());
        c1.stop();
        // Only one "started" event after two starts, since it fires for the first running
        // consumer, and stopping c1 fires nothing while c2 still runs.
        assertEquals("[started events]", events.toString());
        // The 5 ms pause makes the next change time strictly greater than this one.
        long before = q.getLastConsumerCountChangeTime();
        Thread.sleep(5);
        // Destroying the last running consumer fires "stopped" and updates the change time.
        c2.destroy();
        assertTrue(q.getLastConsumerCountChangeTime() > before);
        assertEquals(0, q.getConsumerCount());
        assertEquals("[started events, stopped events]", events.toString());

        events.clear();
        // The put into the empty queue fires onNotEmpty; the second put, into a queue that already
        // holds an item, fires nothing.
        p.put(msg(1, "a"));
        q.getTemporarySession().put(msg(1, "b"));
        assertEquals("[notEmpty events]", events.toString());
        assertEquals(2, takeAll(q).size());
        // After the drain the queue is empty again, so the next put fires a second event.
        p.put(msg(1, "c"));
        assertEquals("[notEmpty events, notEmpty events]", events.toString());
        // the temporary session is no session and no consumer
        assertEquals(2, q.getSessionCount());
        assertEquals(0, q.getConsumerCount());
    }

    @Test
    public void purgeAndDelete() throws Exception {
        start(100);
        Queue<PriorityMQMessage<String>> prio = (Queue)stringQueue(DirectPriorityQueue.class, "prio");
        Queue<String> fifo = manager.createQueue("fifo", String.class, new UTF8StringTranscoder());
        Queue<String> other = stringQueue(DirectQueue.class, "other");
        // Priorities run from 5 down to 1 for p0 to p4, so p2, with priority 3, sits in the middle
        // both in priority order and in put order.
        for (int i = 0; i < 5; i++) {
            prio.getTemporarySession().put(msg(5 - i, "p" + i));
            fifo.getTemporarySession().put("f" + i);
            other.getTemporarySession().put("o" + i);
        }
        assertEquals("p2", prio.getMedianEntry(0).getBody());
        assertEquals("f2", fifo.getMedianEntry(-1));
        // Each of the five messages is one store record for this queue.
        assertEquals(5, storedRecords(prio.getId()));

        // purge returns the number of items removed and deletes their store records too.
        assertEquals(5, prio.purge());
        assertEquals(0, prio.getSize());
        assertEquals(0, storedRecords(prio.getId()));
        assertNull(prio.getTemporarySession().take());

        QueueConsumer<String> consumer = fifo.createConsumer();
        consumer.start();
        // Deleting a queue that has a started consumer invalidates the queue and the consumer,
        // removes its sessions and records, and leaves the records of other queues alone.
        assertTrue(manager.deleteQueue("fifo"));
        assertFalse(fifo.isValid() || consumer.isValid());
        assertEquals(0, fifo.getSessionCount());
        assertEquals(0, storedRecords(fifo.getId()));
        assertEquals(5, storedRecords(other.getId()));

        // After the restart the deleted queue stays gone, the purged one stays empty and the
        // untouched one still has its five items.
        manager.stop();
        manager.start();
        assertFalse(manager.hasQueue("fifo"));
        assertEquals(0, manager.getQueue("prio").getSize());
        assertEquals(5, takeAll(manager.getQueue("other")).size());
    }

    @Test
    public void countersAndRates() throws Exception {
        start(100);
        Queue<String> q = manager.createQueue("counters", String.class, new UTF8StringTranscoder());
        for (int i = 0; i < 4; i++) {
            q.getTemporarySession().put("c" + i);
        }
        // The pauses split the time into two halves, about 50 ms with 4 items and about 50 ms with
        // 2.
        Thread.sleep(50);
        q.getTemporarySession().take();
        q.getTemporarySession().take();
        Thread.sleep(50);
        assertEquals(4, q.getPutCount());
        assertEquals(2, q.getTakeCount());
        assertEquals(2, q.getSize());
        // Rates are measured from the queue's create time and are checked with a 20% tolerance.
        double seconds = (System.currentTimeMillis() - q.getCreateTime()) / 1000.0;
        assertEquals(4 / seconds, q.getPutRate(), 4 / seconds * 0.2);
        assertEquals(2 / seconds, q.getTakeRate(), 2 / seconds * 0.2);
        // about 4 items for the first half of the time and 2 for the second
        assertTrue(q.getAverageSize() > 2.2 && q.getAverageSize() < 3.8);
        // Average age must match Little's law, average size divided by take rate, within 5%.
        assertEquals(q.getAverageSize() / q.getTakeRate(), q.getAverageAge(), 0.05 * q.getAverageAge());
        // After the reset, counts and rates are zero, while average size follows the 2 items still
        // stored.
        q.resetCounters();
        Thread.sleep(20);
        assertEquals(0, q.getPutCount() + q.getTakeCount() + q.getErrorCount());
        assertEquals(0, q.getTakeRate(), 0.0);
        assertEquals(2, q.getAverageSize(), 0.01);
        // toString must include the queue name and the current size.
        assertTrue(q.toString().contains("counters") && q.toString().contains("size=2"));
    }
}
