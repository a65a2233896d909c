/*
 * Adds an area id and a queue-name to weight map to the shared response fields, so one reply can
 * describe the weights of many queues.
 */
package com.cydalix.mq.broker.protocol;

import java.util.TreeMap;

public class MonitorResponse extends BaseResponse {

    private int areaId = -1;
    /**
     * TreeMap keeps queue names in sorted order; getQueues returns this same map, so a caller's
     * edits change the response itself.
     */
    private TreeMap<String,Integer> queues = new TreeMap<String,Integer>();

    public MonitorResponse() {
    }

    public void setAreaId(int value) {
        this.areaId = value;
    }

    public int getAreaId() {
        return areaId;
    }

    public TreeMap<String,Integer> getQueues() {
        return queues;
    }

    /**
     * Adding the same queue name again replaces the earlier weight rather than adding a second
     * entry.
     */
    public void addQueue(String queueName, int weight) {
        queues.put(queueName, weight);
    }

}
