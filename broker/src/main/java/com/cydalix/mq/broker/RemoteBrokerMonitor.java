/*
 * Polls one remote broker over HTTP and feeds what it reports into the shared
 * DistributedQueueState. Each run() is a single pass. It records the pass start time on the broker
 * and sends a blocking GET with the monitor command, scoped to the configured group when there is
 * one. On a 200 reply with a body, it stores the broker's area id and version, applies each
 * reported queue weight and marks the broker available. Any exception on the way marks the broker
 * not available instead, with the exception message as the reason.
 */
package com.cydalix.mq.broker;

import com.cydalix.mq.broker.protocol.MonitorResponse;
import com.cydalix.mq.broker.protocol.ProtocolFactory;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Response;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically checks on the status of a RemoteBroker to which we'd like to
 * send some data too.
 * 
 */
public class RemoteBrokerMonitor implements Runnable {
    
    static private final Logger logger = LoggerFactory.getLogger(RemoteBrokerMonitor.class);
    
    private final DistributedQueueConfiguration configuration;
    private final DistributedQueueState state;
    private final RemoteBrokerInfo remoteBroker;
    private final AsyncHttpClientFactory httpFactory;
    
    public RemoteBrokerMonitor(DistributedQueueConfiguration configuration, DistributedQueueState state, RemoteBrokerInfo remoteBroker, AsyncHttpClientFactory httpFactory) {
        this.configuration = configuration;
        this.state = state;
        this.remoteBroker = remoteBroker;
        this.httpFactory = httpFactory;
    }
    
    public RemoteBrokerInfo getRemoteBroker() {
        return remoteBroker;
    }

    public void run() {
 		AsyncHttpClient http = httpFactory.getClient();
        // The group parameter is added only when a group name is configured. For example, base URL
        // B with group G gives B?cmd=monitor&group=G, and with no group just B?cmd=monitor.
        String cmdurl = remoteBroker.getUrl() + "?cmd=monitor";
        if (configuration.getGroupName() != null) {
            cmdurl += "&group=" + configuration.getGroupName();
        }
        long monitorTime = System.currentTimeMillis();
        
        try {
            logger.debug("Monitoring RemoteBroker availability @ " + cmdurl);
            // This is set before the request, so the broker carries this pass's time even when the
            // request then fails.
            remoteBroker.setLastMonitorTime(monitorTime);
            // get() blocks this thread until the response arrives or the request fails; no timeout
            // is passed here.
            Response response = http.prepareGet(cmdurl).execute().get();
            // Any status other than 200, including other 2xx codes, is thrown so that the catch
            // block marks the broker not available.
            if (response.getStatusCode() != 200) {
                throw new RuntimeException("Unexpected status code " + response.getStatusCode());
            }
            String body = response.getResponseBody();
            if (body == null) {
                throw new IOException("Response entity was null and a response was expected");
            }
            MonitorResponse monitorResponse = ProtocolFactory.parseMonitorResponse(body);
            // Area id and version are stored on the shared broker info before any queue weight is
            // applied.
            remoteBroker.setAreaId(monitorResponse.getAreaId());
        	remoteBroker.setVersion(monitorResponse.getVersion());
        	
        	for (Map.Entry<String,Integer> entry : monitorResponse.getQueues().entrySet()) {
        	    logger.debug("Received update for queueName=" + entry.getKey() + " with weight=" + entry.getValue());
        	    // Each weight is keyed by queue name plus this broker's URL. Queues missing from
        	    // the reply get no call in this pass.
        	    state.updateRemoteQueueWeight(entry.getKey(), remoteBroker.getUrl(), entry.getValue());
        	}
        	// updated last time broker was successfully reached
        	state.updateRemoteBrokerState(remoteBroker.getUrl(), RemoteBrokerInfo.STATE_AVAILABLE, "OK", monitorTime);
        } catch (Exception e) {
            // This also catches parse failures and the exceptions thrown above, so a bad reply is
            // handled the same way as an unreachable broker.
            logger.error("", e);
        	// The broker is marked unreachable. The time passed is the start of the pass, not the
        	// moment of failure.
        	state.updateRemoteBrokerState(remoteBroker.getUrl(), RemoteBrokerInfo.STATE_NOT_AVAILABLE, e.getMessage(), monitorTime);
        }
    }
    
}
