/*
 * Runs two ExampleNodes in one process, each on its own free loopback port and temporary
 * directory. Only the producing node is given the consuming node's /broker URL. Two lines put on
 * the producing node's "greetings" queue must come out of the consuming node's queue of that name,
 * leaving the producing queue empty. Both nodes are stopped in finally, even when an assertion
 * fails.
 */
package com.cydalix.mq.broker.example;

import static org.junit.Assert.assertEquals;

import com.cydalix.mq.queue.QueueConsumer;
import com.cydalix.mq.queue.QueueProducer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExampleNodeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int freePort() throws Exception {
        // Binding port 0 on loopback yields a free port. Closing the socket releases it so a node
        // can bind it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    public void linesPutOnTheProducingNodeComeOutOfTheConsumingNode() throws Exception {
        int consumingPort = freePort();
        ExampleNode consuming = new ExampleNode(consumingPort, tmp.newFolder().getPath(), new String[0]);
        ExampleNode producing = new ExampleNode(freePort(), tmp.newFolder().getPath(),
                new String[] { "http://127.0.0.1:" + consumingPort + "/broker" });
        consuming.start();
        producing.start();
        try {
            QueueConsumer<String> consumer = consuming.getOrCreateQueue("greetings").createConsumer();
            consumer.start();
            QueueProducer<String> producer = producing.getOrCreateQueue("greetings").createProducer();
            producer.start();
            producer.put("hello");
            producer.put("world");
            // the two lines travel in concurrent requests, so either may arrive first
            TreeSet<String> received = new TreeSet<String>();
            received.add(consumer.take(20000));
            received.add(consumer.take(20000));
            assertEquals(new TreeSet<String>(Arrays.asList("hello", "world")), received);
            assertEquals(0, producing.getOrCreateQueue("greetings").getSize());
        } finally {
            producing.stop();
            consuming.stop();
        }
    }
}
