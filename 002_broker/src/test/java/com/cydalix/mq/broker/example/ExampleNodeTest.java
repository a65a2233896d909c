package com.cydalix.mq.broker.example;

import static org.junit.Assert.assertEquals;

import com.cydalix.mq.queue.QueueConsumer;
import com.cydalix.mq.queue.QueueProducer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExampleNodeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int freePort() throws Exception {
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
            assertEquals("hello", consumer.take(20000));
            assertEquals("world", consumer.take(20000));
            assertEquals(0, producing.getOrCreateQueue("greetings").getSize());
        } finally {
            producing.stop();
            consuming.stop();
        }
    }
}
