/*
 * Converts queue keys, priorities and queue descriptions to and from JSON text for a queue
 * manager. The constructor starts the manager if needed, then reads its run info to size the
 * composite key helpers. The JSON written by keyToString can be read back by keyFromString, and by
 * priorityFromString when a priority was written. Every parse failure surfaces as an
 * IllegalArgumentException that carries the input text.
 */
package com.cydalix.mq.util;

import com.cydalix.commons.util.HexUtil;
import com.cydalix.datastore.DataStore;
import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.queue.impl.DefaultQueueManager;
import com.cydalix.mq.queue.impl.QueueInfo;
import com.cydalix.mq.queue.impl.RunInfo;
import com.cydalix.mq.queue.impl.RunInfoFileUtil;

import java.io.File;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class QueueStringUtil {
    protected final ObjectMapper mapper;
    protected final DefaultQueueManager queueManager;
    protected final File runFile;
    protected final RunInfo runInfo;
    protected final CompositeKeyUtil keyUtil;
    protected final PriorityCompositeKeyUtil priorityKeyUtil;
    protected final DataStore dataStore;

    /**
     * Starts the manager before asking it for its run file and data store, and the run info read
     * from that file sets the key helpers' widths; any exception from start or from reading the
     * run info propagates to the caller.
     */
    public QueueStringUtil(DefaultQueueManager dqm) throws Exception {
        this.queueManager = dqm;

        // if not started, start queue manager
        if (!dqm.isStarted()) {
            this.queueManager.start();
        }

        // find runFile
        runFile = queueManager.getRunFile();
        // read run info
        runInfo = RunInfoFileUtil.readRunInfo(runFile);

        keyUtil = new CompositeKeyUtil(runInfo.getQueueIdByteLength(), runInfo.getItemIdByteLength());
        // The priority helper takes its queue id width from the run info but a fixed second width
        // of 8, unlike keyUtil, which takes both widths from the run info.
        priorityKeyUtil = new PriorityCompositeKeyUtil(runInfo.getQueueIdByteLength(), 8);

        this.dataStore = queueManager.getDataStore();

        mapper = new ObjectMapper();

    }

    public ObjectMapper getMappeer() {
        return mapper;
    }

    public PriorityMQMessage.Key priorityFromString(String s) {
        JsonNode node;
        try {
            node = mapper.readTree(s);
            // A missing priority field makes node.get return null, and the resulting
            // NullPointerException is caught below and rethrown as IllegalArgumentException, the
            // same as malformed JSON.
            return PriorityMQMessage.Key.fromCompactString(node.get("priority").getTextValue());
        } catch (Exception e) {
            throw new IllegalArgumentException("Unparseable value "+s, e);
        }
    }

    public byte[] keyFromString(String s) {
        JsonNode node;
        try {
            node = mapper.readTree(s);
            return hexStringToByteArray(node.get("key").getTextValue());
        } catch (Exception e) {
            throw new IllegalArgumentException("Unparseable value "+s, e);
        }
    }

    /**
     * Builds the JSON by hand, so queueId and itemId are written as bare numbers and are not
     * checked against the key bytes; for example queueId 3, itemId 42 and a null pkey give
     * {"key":"<hex of key>","queueId":3,"itemId":42} with no priority field.
     */
    public String keyToString(byte[] key, int queueId, long itemId, PriorityMQMessage.Key pkey) {
        StringBuilder o = new StringBuilder();
        o.append("{\"key\":\"");
        o.append(byteArrayToHexString(key));
        o.append("\",\"queueId\":");
        o.append(queueId);
        o.append(",\"itemId\":");
        o.append(itemId);
        if (pkey != null) {
            o.append(",\"priority\":\"");
            o.append(pkey.toCompactString(""));
            o.append("\"");
        }
        o.append("}");
        return o.toString();
    }

    public QueueInfo queueInfoFromString(String s) {
        try {
            return mapper.readValue(s, QueueInfo.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unparseable value "+s, e);
        }
    }

    public String queueInfoToString(QueueInfo queueInfo) {
        try {
            return mapper.writeValueAsString(queueInfo);
        } catch (Exception e) {
            // A serialization failure is swallowed and reported as null, so callers must check the
            // result.
            return null;
        }
    }
        
    public byte[] hexStringToByteArray(String s) {
        return HexUtil.toByteArray(s);
    }

    public String byteArrayToHexString(byte[] b) {
        return HexUtil.toHexString(b);
    }
}
