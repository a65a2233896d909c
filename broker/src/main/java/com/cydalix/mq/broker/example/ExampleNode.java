package com.cydalix.mq.broker.example;

import com.cydalix.mq.broker.DistributedQueueConfiguration;
import com.cydalix.mq.broker.DistributedQueueManager;
import com.cydalix.mq.broker.server.BrokerServer;
import com.cydalix.mq.broker.server.BrokerServerConfiguration;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueConfiguration;
import com.cydalix.mq.queue.QueueConsumer;
import com.cydalix.mq.queue.QueueInvalidStateException;
import com.cydalix.mq.queue.QueueProducer;
import com.cydalix.mq.queue.impl.DefaultQueueManager;
import com.cydalix.mq.transcoder.UTF8StringTranscoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An example broker node: a queue manager over a data directory, a distributed queue manager watching the given
 * peer brokers, and a broker server on the given port. It either consumes a String queue, printing each item, or
 * produces each line of standard input into it; items put on a queue with no local consumer move to a peer whose
 * queue of that name has one. It listens on 127.0.0.1.
 *
 * <pre>
 * ExampleNode &lt;port&gt; &lt;data dir&gt; &lt;queue name&gt; consume|produce [peer broker URL ...]
 * </pre>
 */
public class ExampleNode {
    private static final Logger logger = LoggerFactory.getLogger(ExampleNode.class);

    private final DefaultQueueManager queueManager;
    private final DistributedQueueManager dqm;
    private final BrokerServer server;

    public ExampleNode(int port, String dataDir, String[] peers) throws Exception {
        QueueConfiguration config = new QueueConfiguration();
        config.setDirectory(dataDir);
        // The store sits in a "store" subdirectory of the data directory.
        config.setDataStoreUrl("leveldb:" + new File(dataDir, "store").getPath());
        DistributedQueueConfiguration dconfig = new DistributedQueueConfiguration();
        for (String peer : peers) {
            dconfig.addRemoteBroker(peer);
        }
        // shorter than the defaults, so that a run takes seconds
        dconfig.setMonitorInterval(1000);
        dconfig.setLocalQueueCreateDelay(1000);
        dconfig.setLocalConsumerFlappingDelay(1000);
        BrokerServerConfiguration sconfig = new BrokerServerConfiguration();
        // an example: it listens on this machine only
        sconfig.setHost("127.0.0.1");
        sconfig.setPort(port);

        // Built in dependency order: each later object takes the earlier ones.
        this.queueManager = new DefaultQueueManager(config);
        this.dqm = new DistributedQueueManager(dconfig, queueManager);
        this.server = new BrokerServer(sconfig, queueManager, dqm);
    }

    public void start() throws Exception {
        // The queue manager starts first and the server last; stop() runs the reverse order.
        queueManager.start();
        dqm.start();
        server.start();
    }

    public void stop() {
        try {
            // If one stop throws, the later ones are skipped and the exception is only logged.
            server.stop();
            dqm.stop();
            queueManager.stop();
        } catch (Exception e) {
            logger.warn("Error while stopping the node", e);
        }
    }

    public Queue<String> getOrCreateQueue(String name) throws Exception {
        // An existing queue of this name is reused rather than created again.
        if (queueManager.hasQueue(name)) {
            return queueManager.getQueue(name);
        }
        return queueManager.createQueue(name, String.class, new UTF8StringTranscoder());
    }

    public static void main(String[] argv) throws Exception {
        if (argv.length < 4 || !(argv[3].equals("consume") || argv[3].equals("produce"))) {
            System.err.println("ExampleNode <port> <data dir> <queue name> consume|produce [peer broker URL ...]");
            System.exit(1);
        }
        // Everything after the fourth argument is a peer; with exactly four arguments the array is
        // empty. E.g. six arguments give two peers.
        String[] peers = new String[argv.length - 4];
        System.arraycopy(argv, 4, peers, 0, peers.length);
        // A non-numeric port throws NumberFormatException before anything starts.
        final ExampleNode node = new ExampleNode(Integer.parseInt(argv[0]), argv[1], peers);
        node.start();
        Queue<String> queue = node.getOrCreateQueue(argv[2]);

        // stops the node at the end of a run and on Ctrl-C
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                node.stop();
            }
        });

        if (argv[3].equals("consume")) {
            QueueConsumer<String> consumer = queue.createConsumer();
            consumer.start();
            try {
                while (true) {
                    System.out.println(consumer.take(-1));
                }
            } catch (QueueInvalidStateException e) {
                // the node was stopped
                return;
            }
        }

        QueueProducer<String> producer = queue.createProducer();
        producer.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // readLine returns null at the end of input, which ends the loop.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            producer.put(line);
        }
        // wait until every line has left this node
        while (queue.getSize() > 0) {
            Thread.sleep(200);
        }
        producer.destroy();
        // exit runs the shutdown hook, which stops the node.
        System.exit(0);
    }
}
