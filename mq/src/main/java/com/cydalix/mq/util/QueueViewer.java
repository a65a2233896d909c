/*
 * A command-line tool that opens a queue manager over an existing directory and data store, reads
 * its run file to size the key decoders, and prints the stored records of each queue. For each
 * queue it dumps, it writes a "##" line with the queue info as JSON. Then, for every record, it
 * writes a "#" line of key fields as JSON, followed by a line with the record value in hex. The
 * constructor starts the manager, so it must run before any dump, and cleanup stops it. main
 * builds the configuration from its arguments and dumps either one named queue or all of them.
 */
package com.cydalix.mq.util;

import com.cydalix.commons.util.HexUtil;
import com.cydalix.datastore.DataStore;
import com.cydalix.datastore.DataStoreIterator;
import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueConfiguration;
import com.cydalix.mq.queue.impl.DefaultQueueManager;
import com.cydalix.mq.queue.impl.QueueInfo;
import com.cydalix.mq.queue.impl.RunInfo;
import com.cydalix.mq.queue.impl.RunInfoFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

import org.codehaus.jackson.map.ObjectMapper;

public class QueueViewer {
    
    private final DefaultQueueManager queueManager;
    private final File runFile;
    private final RunInfo runInfo;
    private final CompositeKeyUtil keyUtil;
    private final PriorityCompositeKeyUtil priorityKeyUtil;
    private final DataStore dataStore;
    private final PrintStream out;
    private final ObjectMapper mapper;
    
    public QueueViewer(QueueConfiguration config, PrintStream out) throws Exception {
        queueManager = new DefaultQueueManager(config);
        queueManager.start();
        runFile = queueManager.getRunFile();
        runInfo = RunInfoFileUtil.readRunInfo(runFile);
        // The jump key is built with these run-file widths, while records are decoded with the
        // 8-byte item id layout below.
        keyUtil = new CompositeKeyUtil(runInfo.getQueueIdByteLength(), runInfo.getItemIdByteLength());
        priorityKeyUtil = new PriorityCompositeKeyUtil(runInfo.getQueueIdByteLength(), 8);
        dataStore = queueManager.getDataStore();
        this.out = out;
        this.mapper = new ObjectMapper();
    }
    
    /**
     * A failure while stopping is printed rather than thrown.
     */
    public void cleanup() {
        try { queueManager.stop(); } catch (Exception e) { e.printStackTrace(); }
    }
    
    public boolean hasQueue(String name) {
        return queueManager.hasQueue(name);
    }
    
    /**
     * Writes to the given stream, not to the field set in the constructor.
     */
    public void inform(PrintStream out) {
        Enumeration<Queue> queues = queueManager.getQueues();
        while (queues.hasMoreElements()) {
            Queue queue = queues.nextElement();
            out.println(queue.toString());
        }
    }
    
    public void dump() throws Exception {
        Enumeration<Queue> queues = queueManager.getQueues();
        while (queues.hasMoreElements()) {
            Queue queue = queues.nextElement();
            dump(queue);
        }
    }
    
    public void dump(String name) throws Exception {
        dump(queueManager.getQueue(name));
    }
    
    public void dump(Queue queue) throws Exception {
        
        // Empty queues and stores without ascending iteration are skipped silently, before any
        // header is printed.
        if (queue.getSize() <= 0) {
            return;
        }
        
        if (!dataStore.hasAscendingIteratorSupport()) {
            return;
        }
        
        printHeader(queue);
        
        // create an iterator
        DataStoreIterator iterator = dataStore.getAscendingIterator();

        // jump to the first item in this queues sort order (item 0 of the shorter key layout sorts
        // before the records of either layout)
        boolean jumped = iterator.jump(keyUtil.encode(queue.getId(), 0L));

        // The header has already been printed, so this case leaves a header with no records.
        if (!jumped) {
            // unexpected scenario, skip
            return;
        }
        
        // An exception prints its trace and ends only this queue's dump, so dump() still goes on
        // to the next queue.
        try {
            do {
                DataStoreIterator.Record record = iterator.getRecord();

                byte[] keyBytes = record.getKey();
                CompositeKey key = priorityKeyUtil.decode(keyBytes);

                // we've reached a new queue id!
                if (key.getQueueId() != queue.getId()) {
                    break;
                }

                PriorityMQMessage.Key pkey = null;
                try {
                    // If the item id cannot be read as a priority key, pkey stays null and the
                    // "priority" field is left out of the line.
                    pkey = new PriorityMQMessage.Key(key.getItemId());
                } catch (Exception e) { }

                byte[] valueBytes = record.getValue();

                printKey(keyBytes, key.getQueueId(), key.getItemId(), pkey);
                out.println(byteArrayToHexString(valueBytes));
            } while (iterator.next());
        } catch (Exception e) {
            // failsafe
            e.printStackTrace();
        }
    }
    
    /**
     * Prints a line such as #{"key":"<hex>","queueId":3,"itemId":42,"priority":"<compact>"}, with
     * the priority part present only when pkey is non-null.
     */
    private void printKey(byte[] key, int queueId, long itemId, PriorityMQMessage.Key pkey) {
        out.print("#");
        out.print("{\"key\":\"");
        out.print(byteArrayToHexString(key));
        out.print("\",\"queueId\":");
        out.print(queueId);
        out.print(",\"itemId\":");
        out.print(itemId);
        if (pkey != null) {
            out.print(",\"priority\":\"");
            out.print(pkey.toCompactString(""));
            out.print("\"");
        }
        out.println("}");
    }
    
    private void printHeader(Queue queue) throws IOException {
        out.print("##");
        
        // The info map is looked up by the queue's numeric id.
        QueueInfo queueInfo = queueManager.getQueueInfoMap().get(queue.getId());
        
        out.println(mapper.writeValueAsString(queueInfo));
                
    }
    
    static public byte[] hexStringToByteArray(String s) {
        return HexUtil.toByteArray(s);
    }
    
    static public String byteArrayToHexString(byte[] b) {
        return HexUtil.toHexString(b);
    }

    static public void main(String[] argv) throws Exception {
        // read arguments
        if (argv.length < 3) {
            System.err.println("QueueViewer <name> <dir> <url> <optional:queue_name> <optional:out_file>");
            System.exit(1);
        }
        
        // create a configuration for the queue
        QueueConfiguration config = new QueueConfiguration();
        config.setName(argv[0]);
        config.setDirectory(argv[1]);
        config.setDataStoreUrl(argv[2]);
        config.setJmxEnabled(false);   // we don't want any jmx here
        
        PrintStream out = System.out;
        String queueName = null;
        
        if (argv.length > 3) {
            queueName = argv[3];
        }
        
        if (argv.length > 4) {
            // The optional fifth argument sends output to a file instead of standard output.
            out = new PrintStream(argv[4]);
        }
        
        // load in all the queues and dump them
        QueueViewer viewer = new QueueViewer(config, out);
        if (queueName != null) {
            // An unknown queue name is reported on standard error and ends the run with status 1,
            // without dumping.
            if (!viewer.hasQueue(queueName)) {
                System.err.println(String.format("Queue %s not found in dataStore at %s", queueName, argv[2]));
                System.exit(1);
            } else {
                viewer.dump(queueName);
            }
        } else {
            viewer.dump();
        }
        // The process ends with status 0 once the dump has returned.
        System.exit(0);
    }
}
