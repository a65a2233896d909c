/*
 * Starts one queue manager, DistributedQueueManager and BrokerServer for the whole class and asks
 * the server over HttpURLConnection, checking status codes and exact reply texts. Names matching
 * "local\..*" are local-only, and both distributed delays are 0. All tests share this state:
 * startStopAndMBean starts the server again after stopping it, and callersPutHandler restores the
 * default put handler in finally.
 */
package com.cydalix.mq.broker.server;

import static org.junit.Assert.*;

import com.cydalix.mq.broker.DistributedQueueConfiguration;
import com.cydalix.mq.broker.DistributedQueueManager;
import com.cydalix.mq.broker.DistributedQueueState;
import com.cydalix.mq.broker.RemoteBrokerInfo;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueConfiguration;
import com.cydalix.mq.queue.QueueConsumer;
import com.cydalix.mq.queue.QueueManager;
import com.cydalix.mq.queue.impl.DefaultQueueManager;
import com.cydalix.mq.transcoder.LongTranscoder;
import com.cydalix.mq.transcoder.UTF8StringTranscoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One in-process BrokerServer on a free loopback port, asked over HTTP. Queues: "q" (String) and
 * "longs" (Long) with a started consumer, "idle" with none, "local.q" local-only with a consumer.
 */
public class BrokerServerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static MBeanServer mbs;
    private static DefaultQueueManager qm;
    private static DistributedQueueManager dqm;
    private static BrokerServer server;
    private static String base;
    private static QueueConsumer<String> consumer;
    /**
     * Taken just before the consumers start, so a monitor call with this since value still lists
     * "q".
     */
    private static long consumersStartedAt;

    @BeforeClass
    public static void startServer() throws Exception {
        QueueConfiguration qc = new QueueConfiguration();
        // JMX on a private MBeanServer, for the BrokerServer MBean
        mbs = MBeanServerFactory.newMBeanServer();
        qc.setMBeanServer(mbs);
        qc.setDirectory(tmp.getRoot().getPath());
        qc.setDataStoreUrl("leveldb:" + new File(tmp.getRoot(), "store").getPath());
        // A regular expression whose escaped dot is literal, so "local.q" matches and stays
        // local-only.
        qc.addLocalOnly("local\\..*");
        qm = new DefaultQueueManager(qc);
        qm.start();
        DistributedQueueConfiguration dqc = new DistributedQueueConfiguration();
        dqc.setLocalQueueCreateDelay(0);
        dqc.setLocalConsumerFlappingDelay(0);
        dqm = new DistributedQueueManager(dqc, qm);
        dqm.start();

        consumersStartedAt = System.currentTimeMillis();
        consumer = qm.createQueue("q", String.class, new UTF8StringTranscoder()).createConsumer();
        consumer.start();
        qm.createQueue("longs", Long.class, new LongTranscoder()).createConsumer().start();
        qm.createQueue("idle", String.class, new UTF8StringTranscoder());
        qm.createQueue("local.q", String.class, new UTF8StringTranscoder()).createConsumer().start();

        BrokerServerConfiguration bc = new BrokerServerConfiguration();
        bc.setHost("127.0.0.1");
        // Binding port 0 yields a free port, released before the server binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            bc.setPort(s.getLocalPort());
        }
        server = new BrokerServer(bc, qm, dqm);
        server.start();
        base = "http://127.0.0.1:" + bc.getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (dqm != null) {
            dqm.stop();
        }
        if (qm != null) {
            qm.stop();
        }
    }

    /** Sends the request (a POST when body is not null), checks the status and gives the body back. */
    private static String call(int expectedStatus, String path, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // not the form type HttpURLConnection defaults to, whose body the servlet would read as parameters
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.getOutputStream().write(body);
        }
        assertEquals(path, expectedStatus, c.getResponseCode());
        // Error statuses deliver their body on the error stream, which may be null when there is
        // no body. The loop treats null as empty.
        InputStream in = (expectedStatus < 400 ? c.getInputStream() : c.getErrorStream());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops at end of stream, or at a read of 0, and decodes the collected bytes as UTF-8.
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String get(String path) throws IOException {
        return call(200, path, null);
    }

    @Test
    public void startStopAndMBean() throws Exception {
        // The MBean is named under the queue manager's JMX domain. Its thread limits equal
        // JettyHttpServer's unset values of 20 and 5.
        ObjectName name = new ObjectName(qm.getConfiguration().getJmxDomain() + ":name=BrokerServer");
        assertEquals(Boolean.TRUE, mbs.getAttribute(name, "Started"));
        assertEquals(20, mbs.getAttribute(name, "ThreadPoolMaxThreadCount"));
        assertEquals(5, mbs.getAttribute(name, "ThreadPoolMinThreadCount"));
        assertTrue((Integer) mbs.getAttribute(name, "ThreadPoolCurrentThreadCount") > 0);

        // Stopping through the MBean closes the listening socket, so a GET fails with
        // ConnectException. The server is then started again for the other tests.
        mbs.invoke(name, "stop", null, null);
        assertTrue(server.isStopped());
        try {
            get("/status");
            fail("server still answers after stop()");
        } catch (ConnectException expected) {
        }
        server.start();
        assertTrue(server.isStarted());
        get("/status");
    }

    @Test
    public void pagesAndNotFound() throws Exception {
        // a remote broker (never contacted, "idle" stays empty) offering "idle" and "elsewhere":
        // "idle", having no consumer, gets a remote processor
        String remote = "http://127.0.0.1:1/";
        // The loop waits up to 100 × 50 ms = 5 s for a processor on "idle" without failing itself;
        // the observe check below fails if none appears.
        DistributedQueueState dqs = dqm.getDistributedQueueState();
        dqs.addRemoteBroker(new RemoteBrokerInfo(remote));
        dqs.updateRemoteQueueWeight("idle", remote, 1);
        dqs.updateRemoteQueueWeight("elsewhere", remote, 1);
        for (int i = 0; i < 100 && !dqm.getQueueProcessors().containsKey("idle"); i++) {
            Thread.sleep(50);
        }

        String status = get("/status");
        // The status page is HTML, and the checks match exact table cells, including the primary
        // broker with weight 1 set above.
        assertTrue(status, status.contains("<td>QueueManager</td><td>Started</td>"));
        assertTrue(status, status.contains("<td>DistributedQueueManager</td><td>Started</td>"));
        assertTrue(status, status.contains("<tr><td>longs</td><td align=right>0</td>"));
        assertTrue(status, status.contains("<tr><td>elsewhere</td><td>Available</td>"));
        assertTrue(status, status.contains("Primary Broker: " + remote + " [weight: 1]"));

        String queues = get("/broker?cmd=queues");
        assertTrue(queues, queues.contains("<tr><td>idle</td><td>0</td><td>0</td><td>0</td>"));

        String observe = get("/observe");
        // Only "idle" has remoteProcessor=true, while "longs", which has a started consumer, has
        // none. The remote-only "elsewhere" appears as a remote line.
        assertTrue(observe, observe.contains("queue:longs,size=0,consumers=1,producers=0,remoteProcessor=false\n"));
        assertTrue(observe, observe.contains("queue:idle,size=0,consumers=0,producers=0,remoteProcessor=true\n"));
        assertTrue(observe, observe.contains("remote:elsewhere,state=Available\n"));

        // "/" and "/statusx" get 404 just like an unknown path, since neither is one of the served
        // pages.
        call(404, "/nothing/here", null);
        call(404, "/", null);
        call(404, "/statusx", null);
    }

    @Test
    public void monitorListsSharedQueuesChangedSince() throws Exception {
        // The header is rc 0, version 2 and area 0. Then comes one q line per shared queue, weight
        // 1 for the queues with a started consumer and 0 for "idle"; "local.q" never appears.
        String all = get("/broker?cmd=monitor");
        assertTrue(all, all.startsWith("rc:0\nver:2\narea:0\n"));
        assertTrue(all, all.contains("q:q,1\n"));
        assertTrue(all, all.contains("q:longs,1\n"));
        assertTrue(all, all.contains("q:idle,0\n"));
        assertFalse(all, all.contains("local.q"));

        // since keeps only queues changed after that time. "q" got its consumer after
        // consumersStartedAt and is listed, while Long.MAX_VALUE leaves only the three header
        // lines.
        String since = get("/broker?cmd=monitor&since=" + consumersStartedAt);
        assertTrue(since, since.contains("q:q,1\n"));
        assertFalse(since, since.contains("local.q"));
        assertEquals("rc:0\nver:2\narea:0\n", get("/broker?cmd=monitor&since=" + Long.MAX_VALUE));
    }

    @Test
    public void transferPutsIntoQueueWithConsumer() throws Exception {
        // A transfer is a POST of the item's encoded bytes. rc 0 means it was put into "q", whose
        // started consumer then takes it.
        assertEquals("rc:0\nmsg:OK\n", call(200, "/broker?cmd=transfer&queue=q", "hello".getBytes("UTF-8")));
        assertEquals("hello", consumer.take(5000));
    }

    @Test
    public void transferFailureCodes() throws Exception {
        byte[] body = "x".getBytes("UTF-8");
        // rc 1 for an unknown queue, rc 2 for "idle" with no consumer, rc 4 for bytes the
        // transcoder refuses. All come with HTTP 200, and nothing is left in either existing
        // queue.
        assertTrue(call(200, "/broker?cmd=transfer&queue=none", body).startsWith("rc:1\n"));
        assertTrue(call(200, "/broker?cmd=transfer&queue=idle", body).startsWith("rc:2\n"));
        // a LongTranscoder refuses anything but 8 bytes
        assertTrue(call(200, "/broker?cmd=transfer&queue=longs", body).startsWith("rc:4\n"));
        assertEquals(0, qm.getQueue("idle").getSize() + qm.getQueue("longs").getSize());
    }

    @Test
    public void callersPutHandler() throws Exception {
        // The handler records the queue name and item instead of putting it, and refuses "bad"
        // with code 9. The reply carries that code as rc with the exception's message, and "q"
        // stays empty.
        final Object[] seen = new Object[2];
        server.setPutHandler(new BrokerServerPutHandler() {
            public void put(QueueManager queueManager, Queue queue, Object item) throws BrokerProtocolException {
                if ("bad".equals(item)) {
                    throw new BrokerProtocolException(9, "refused " + item, null);
                }
                seen[0] = queue.getName();
                seen[1] = item;
            }
        });
        try {
            assertEquals("rc:0\nmsg:OK\n", call(200, "/broker?cmd=transfer&queue=q", "mine".getBytes("UTF-8")));
            assertArrayEquals(new Object[] { "q", "mine" }, seen);
            assertEquals("rc:9\nmsg:refused bad\n", call(200, "/broker?cmd=transfer&queue=q", "bad".getBytes("UTF-8")));
            assertEquals(0, qm.getQueue("q").getSize());
        } finally {
            // The default handler is restored because the class's other tests share this server.
            server.setPutHandler(new DefaultBrokerServerPutHandler());
        }
    }

    @Test
    public void badRequests() throws Exception {
        byte[] body = "x".getBytes("UTF-8");
        // Malformed requests get HTTP 400 with a plain message: no query, an unknown group, no
        // cmd, an unknown cmd, a transfer without queue, an empty transfer body, or a non-numeric
        // since.
        assertEquals("A query property must exist", call(400, "/broker", null));
        assertTrue(call(400, "/broker?cmd=queues&group=other", null).startsWith("The group 'other'"));
        assertEquals("The cmd query parameter must exist", call(400, "/broker?queue=q", null));
        assertEquals("Unable to process cmd 'nope'", call(400, "/broker?cmd=nope", null));
        assertTrue(call(400, "/broker?cmd=transfer", body).startsWith("Parameter queue is required"));
        assertTrue(call(400, "/broker?cmd=transfer&queue=q", new byte[0]).startsWith("Probably not a POST"));
        assertTrue(call(400, "/broker?cmd=monitor&since=abc", null).startsWith("Unable to convert since"));
        // the configured group, in any case, is accepted
        get("/broker?cmd=queues&group=" + DistributedQueueConfiguration.DEFAULT_GROUP_NAME.toLowerCase());
    }
}
