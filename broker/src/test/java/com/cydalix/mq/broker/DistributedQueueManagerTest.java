/*
 * Runs two queue managers with stores in a temporary folder and checks, over HTTP on loopback,
 * when node A's DistributedQueueManager moves queue items to peer B's BrokerServer. setUp starts B
 * with queue "jobs" and a consumer that is created but not started. Each test creates A's queue
 * and starts A through startA with its monitor interval and delays. It then drives the consumers
 * or B's server and polls A's processors and state with waitFor. tearDown stops A only if it was
 * started, then B's server and both managers.
 */
package com.cydalix.mq.broker;

import static org.junit.Assert.*;

import com.cydalix.mq.broker.server.BrokerServer;
import com.cydalix.mq.broker.server.BrokerServerConfiguration;
import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueConfiguration;
import com.cydalix.mq.queue.QueueConsumer;
import com.cydalix.mq.queue.QueueTimeoutException;
import com.cydalix.mq.queue.impl.DefaultQueueManager;
import com.cydalix.mq.transcoder.UTF8StringTranscoder;
import com.cydalix.mq.util.Priority;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Node A (a queue manager and a DistributedQueueManager) transfers to peer B (a queue manager
 * and a BrokerServer) over loopback.
 */
public class DistributedQueueManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DefaultQueueManager qmA;
    private DefaultQueueManager qmB;
    private DistributedQueueManager dqmA;
    private BrokerServer serverB;
    private String urlB;
    private Queue<String> qa;
    private Queue<String> qb;
    /**
     * B's consumer on "jobs" is left unstarted in setUp, so each test decides when B counts as
     * having a consumer.
     */
    private QueueConsumer<String> cb;

    @Before
    public void setUp() throws Exception {
        qmA = manager("a", null);
        qmB = manager("b", null);
        int port;
        // Binding port 0 yields a free port, which is released when the socket closes so B's
        // server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        urlB = "http://127.0.0.1:" + port + "/broker";
        BrokerServerConfiguration sc = new BrokerServerConfiguration();
        sc.setHost("127.0.0.1");
        sc.setPort(port);
        serverB = new BrokerServer(sc, qmB, new DistributedQueueManager(new DistributedQueueConfiguration(), qmB));
        serverB.start();
        qb = qmB.createQueue("jobs", String.class, new UTF8StringTranscoder());
        cb = qb.createConsumer();
    }

    @After
    public void tearDown() throws Exception {
        if (dqmA != null) {
            dqmA.stop();
        }
        serverB.stop();
        qmA.stop();
        qmB.stop();
    }

    /**
     * Creates a fresh subfolder per node with a LevelDB store inside it. JMX is enabled only when
     * an MBeanServer is passed, and then uses that server.
     */
    private DefaultQueueManager manager(String name, MBeanServer mbeanServer) throws Exception {
        File dir = tmp.newFolder(name);
        QueueConfiguration qc = new QueueConfiguration();
        qc.setJmxEnabled(mbeanServer != null);
        if (mbeanServer != null) {
            qc.setMBeanServer(mbeanServer);
        }
        qc.setDirectory(dir.getPath());
        qc.setDataStoreUrl("leveldb:" + new File(dir, "store").getPath());
        DefaultQueueManager qm = new DefaultQueueManager(qc);
        qm.start();
        return qm;
    }

    /**
     * B is A's only remote broker. A 200 ms interval polls often, while 60000 leaves a single pass
     * within a test. One delay serves both the local queue create delay and the local consumer
     * flapping delay.
     */
    private void startA(long monitorInterval, long delay) throws Exception {
        DistributedQueueConfiguration dc = new DistributedQueueConfiguration();
        dc.addRemoteBroker(urlB);
        dc.setMonitorInterval(monitorInterval);
        dc.setLocalQueueCreateDelay(delay);
        dc.setLocalConsumerFlappingDelay(delay);
        dqmA = new DistributedQueueManager(dc, qmA);
        dqmA.start();
    }

    /**
     * The condition is checked before each deadline check, so a condition that turns true just at
     * 10 s still passes. Otherwise the test fails with the reason given.
     */
    static private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * A processor under "jobs" is how these tests tell that A is transferring that queue to B.
     */
    private boolean transferring() {
        return dqmA.getQueueProcessors().containsKey("jobs");
    }

    @Test
    public void itemReachesPeerQueueOnlyWhileThatHasAStartedConsumer() throws Exception {
        // While B's consumer is stopped, A keeps its item: after 1000 ms, about five monitor
        // passes at 200 ms, it is still local and no processor exists. Starting B's consumer lets
        // a later pass send it.
        qa = qmA.createQueue("jobs", String.class, new UTF8StringTranscoder());
        startA(200, 0);
        qa.getTemporarySession().put("one");
        Thread.sleep(1000);
        assertEquals(1, qa.getSize());
        assertFalse(transferring());

        cb.start();
        assertEquals("one", cb.take(5000));
        assertEquals(0, qa.getSize());
        RemoteBrokerInfo broker = dqmA.getDistributedQueueState().getRemoteBroker(urlB);
        // The broker's sent counter is polled, because B's consumer can receive the item before A
        // has counted the send. Once it is 1, the per-queue counter for urlB must be 1 too.
        waitFor("sent is counted", () -> broker.getSent() == 1);
        assertEquals(1, dqmA.getDistributedQueueState().getRemoteQueue("jobs").getRemoteBrokers().get(urlB).sent.get());
    }

    @Test
    public void localConsumerStopsTransferAndDelaysHoldItBack() throws Exception {
        // B's consumer is started before A so the remote "jobs" becomes available first. Then A's
        // queue is created, and the 1000 ms create delay is measured from that moment.
        cb.start();
        startA(200, 1000);
        waitFor("peer queue is available", () -> dqmA.getDistributedQueueState().getRemoteQueue("jobs") != null
                && dqmA.getDistributedQueueState().getRemoteQueue("jobs").isAvailable());
        qa = qmA.createQueue("jobs", String.class, new UTF8StringTranscoder());
        long created = System.currentTimeMillis();
        waitFor("transferring", this::transferring);
        assertTrue(System.currentTimeMillis() - created >= 1000);

        // A started local consumer removes the processor, so an item put on A goes to A's own
        // consumer and B never gets a put.
        QueueConsumer<String> ca = qa.createConsumer();
        ca.start();
        waitFor("not transferring", () -> !transferring());
        qa.getTemporarySession().put("local");
        assertEquals("local", ca.take(2000));
        assertEquals(0, qb.getPutCount());

        // After A's consumer stops, the 1000 ms flapping delay holds transfer back. At 500 ms
        // there is still no processor; later one appears, and a new item reaches B.
        ca.stop();
        Thread.sleep(500);
        assertFalse(transferring());
        waitFor("transferring after the flapping delay", this::transferring);
        qa.getTemporarySession().put("remote");
        assertEquals("remote", cb.take(5000));
    }

    @Test
    public void refusedTransferKeepsItemAndMakesPeerQueueUnavailable() throws Exception {
        // Transfer begins while B has a started consumer. Stopping it before the put makes B
        // refuse the item. A then drops the processor and marks only the remote queue unavailable,
        // leaving the broker available. The item returns to A's queue and B's stays empty.
        cb.start();
        qa = qmA.createQueue("jobs", String.class, new UTF8StringTranscoder());
        // a single monitor pass: the peer answers the transfer with rc 2 (no consumer there)
        startA(60000, 0);
        waitFor("transferring", this::transferring);
        cb.stop();
        qa.getTemporarySession().put("x");
        waitFor("not transferring", () -> !transferring());
        assertFalse(dqmA.getDistributedQueueState().getRemoteQueue("jobs").isAvailable());
        assertTrue(dqmA.getDistributedQueueState().getRemoteBroker(urlB).isAvailable());
        waitFor("item back in the local queue", () -> qa.getSize() == 1);
        assertEquals(0, qb.getSize());
    }

    @Test
    public void peerDownKeepsItemAndMakesPeerUnavailable() throws Exception {
        cb.start();
        qa = qmA.createQueue("jobs", String.class, new UTF8StringTranscoder());
        startA(60000, 0);
        waitFor("transferring", this::transferring);
        // With B's server stopped, the next transfer cannot connect. A marks the whole broker
        // unavailable, keeps the connect error as its last message, drops the processor and puts
        // the item back.
        serverB.stop();
        qa.getTemporarySession().put("x");
        RemoteBrokerInfo broker = dqmA.getDistributedQueueState().getRemoteBroker(urlB);
        waitFor("peer not available with its error message", () -> broker.isNotAvailable()
                && broker.getLastErrorMessage().startsWith("Unable to connect"));
        waitFor("not transferring", () -> !transferring());
        waitFor("item back in the local queue", () -> qa.getSize() == 1);
    }

    @Test
    public void itemPastMaxTransferAttemptsOrTransfersIsNotSent() throws Exception {
        // Priority queues named "prio" exist on both nodes, and only B's has a started consumer.
        Queue<PriorityMQMessage<String>> pa = qmA.createPriorityQueue("prio", String.class, new UTF8StringTranscoder());
        Queue<PriorityMQMessage<String>> pb = qmB.createPriorityQueue("prio", String.class, new UTF8StringTranscoder());
        QueueConsumer<PriorityMQMessage<String>> pc = pb.createConsumer();
        pc.start();
        Priority p = new Priority(1);
        // defaults: at most 10 attempts and 3 transfers
        pa.getTemporarySession().put(message(new PriorityMQMessage<String>((short) 10, (short) 0, "attempts", p, 1, 0), "a"));
        // "b" has no attempts yet but already 3 transfers, the default limit.
        pa.getTemporarySession().put(message(new PriorityMQMessage<String>((short) 0, (short) 3, "transfers", p, 2, 0), "b"));
        // "c" is under both limits, and each of its counts goes up by one on the transfer:
        // attempts 2 becomes 3 and transfers 1 becomes 2.
        pa.getTemporarySession().put(message(new PriorityMQMessage<String>((short) 2, (short) 1, "ok", p, 3, 0), "c"));
        startA(200, 0);

        // Only "c" arrives. "a" (10 attempts) and "b" (3 transfers) are not sent, yet A's queue
        // still ends empty and a further take on B times out.
        PriorityMQMessage<String> got = pc.take(5000);
        assertEquals("c", got.getBody());
        assertEquals(3, got.getTransferAttemptsCount());
        assertEquals(2, got.getTransferCount());
        assertEquals(0, pa.getSize());
        try {
            pc.take(500);
            fail("only one item may be sent");
        } catch (QueueTimeoutException e) {
            // expected
        }
    }

    /**
     * Sets the body on a message built with its counts and returns it, so a put can be written as
     * one expression.
     */
    static private PriorityMQMessage<String> message(PriorityMQMessage<String> m, String body) {
        m.setBody(body);
        return m;
    }

    @Test
    public void registersItselfAndSchedulerWithJmx() throws Exception {
        // A private MBeanServer with its own queue manager keeps these registrations apart from
        // the setUp nodes, which run without JMX.
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        DefaultQueueManager qm = manager("jmx", mbs);
        try {
            DistributedQueueManager dqm = new DistributedQueueManager(new DistributedQueueConfiguration(), qm);
            dqm.start();
            assertEquals(Boolean.TRUE, mbs.getAttribute(new ObjectName("com.cydalix.mq:name=DistributedQueueManager"), "Started"));
            assertTrue(mbs.isRegistered(new ObjectName("com.cydalix.mq:name=RemoteQueueTransferScheduler")));
            dqm.stop();
            // After stop(), none of the event processor, the transfer pool or the monitor pool may
            // still be alive.
            assertFalse(dqm.isEventProcessorAlive() || dqm.isTransferThreadPoolAlive() || dqm.isMonitorThreadPoolAlive());
        } finally {
            qm.stop();
        }
    }
}
