package com.cydalix.mq.broker.server;

import com.cydalix.commons.util.StringUtil;
import com.cydalix.mq.broker.DistributedQueueManager;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueManager;
import com.cydalix.mq.transcoder.Transcoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches on the "cmd" query parameter. "queues" prints an HTML table, "monitor" prints
 * key:value lines, and "transfer" decodes a POST body into a local queue. Request errors answer
 * 400 with a plain message.
 */
@SuppressWarnings("serial")
public class BrokerServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(BrokerServlet.class);

    private final QueueManager queueManager;
    private final DistributedQueueManager dqm;
    /**
     * Not final, so setPutHandler can replace the default DefaultBrokerServerPutHandler.
     */
    private BrokerServerPutHandler putHandler;
    
    public BrokerServlet(QueueManager queueManager, DistributedQueueManager dqm) {
        this.queueManager = queueManager;
        this.dqm = dqm;
        this.putHandler = new DefaultBrokerServerPutHandler();
    }

    public void setPutHandler(BrokerServerPutHandler putHandler) {
        this.putHandler = putHandler;
    }
    
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // get the print writer for responses
            PrintWriter ps = response.getWriter();
            
            // all requests must contain a query string parameter
            if (request.getQueryString() == null) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                ps.print("A query property must exist");
                return;
            }

            // are we in a group?
            String group = request.getParameter("group");
            // A missing or empty group matches any server. Otherwise it must equal the configured
            // group name, ignoring case.
            if (!StringUtil.isEmpty(group) && !group.equalsIgnoreCase(this.dqm.getConfiguration().getGroupName())) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                ps.print("The group '" + group + "' in your request does not match the group '" + this.dqm.getConfiguration().getGroupName() + "' configured for this server");
                return;
            }

            // cmd is a required parameter
            String cmd = request.getParameter("cmd");
            if (StringUtil.isEmpty(cmd)) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                ps.print("The cmd query parameter must exist");
                return;
            }
            
            // build up and print out the status a bit nicer

            if (cmd.equals("queues")) {
                // One row per queue. With no queues only the header row is printed.
                ps.println("<table cellspacing=0 cellpadding=1 border=1>");
                ps.println("<tr><td>Queue Name</td><td>Size</td><td>Producers</td><td>Consumers</td><td>Last Producer Date</td><td>Last Consumer Date</td></tr>");
                
                // print each queue
                Enumeration<Queue> queues = this.queueManager.getQueues();
                while (queues.hasMoreElements()) {
                    Queue queue = queues.nextElement();
                    ps.print("<tr><td>");
                    ps.print(queue.getName());
                    ps.print("</td><td>");
                    ps.print(queue.getSize());
                    ps.print("</td><td>");
                    ps.print(queue.getProducerCount());
                    ps.print("</td><td>");
                    ps.print(queue.getConsumerCount());
                    ps.print("</td><td>");
                    ps.print(queue.getLastProducerCountChangeTime());
                    ps.print("</td><td>");
                    ps.print(queue.getLastConsumerCountChangeTime());
                    ps.print("</td></tr>");
                }
                ps.println("</table>");
                return;
            } else if (cmd.equals("monitor")) {
                // read all the queues to find what has changed since we last gave
                // the values to the monitorer (query parameter "since")
                // first we convert since to a long value
                long since = -1;
                // A missing or empty "since" stays -1. Like any value of 0 or below, it reports
                // every queue that is not local-only.
                String sinceString = request.getParameter("since");
                if (!StringUtil.isEmpty(sinceString)) {
                    try {
                        since = Long.parseLong(sinceString);
                    } catch (Exception e) {
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        ps.print("Unable to convert since query parameter to a long value");
                        return;
                    }
                }

                // everything thing went ok, so lets do the status response
                // response return code (rc)                
                ps.print("rc:0\n");
                // version of monitor response
                ps.print("ver:2\n");
                // send the area id
                ps.print("area:" + this.dqm.getConfiguration().getAreaId() + "\n");
                // loop through list of queues and look for what has changed since (now - lastcheck)
                // if no queues have changed, we send no q: lines
                Enumeration<Queue> queues = this.queueManager.getQueues();
                while (queues.hasMoreElements()) {
                    Queue queue = queues.nextElement();
                    // do we care about this queue?
                    if (since > 0 && queue.getLastConsumerCountChangeTime() < since || queue.isLocalOnly()) continue;
                    ps.print("q");
                    ps.print(":");
                    ps.print(queue.getName());
                    ps.print(",");
                    ps.print(queue.getConsumerCount());
                    ps.print("\n");
                }
                return;
            } else if (cmd.equals("transfer")) {
                // is there a queue parameter?
                String queueName = request.getParameter("queue");
                if (StringUtil.isEmpty(queueName)) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    ps.print("Parameter queue is required for a transfer request");
                    return;
                }
                
                // construct the item, which is part of the request
                byte[] entityContent = requestToByteArray(request);
                if (entityContent != null && entityContent.length > 0) {
                    // this is a POST request
                    logger.trace("[{}] Received transfer request to queue with an item having a byteLength [{}]", queueName, entityContent.length);
                    
                    // print the transfer return status
                    int result = 0;
                    // rc 0 is OK, 1 means no such queue, 2 means no local consumers, and 4 means
                    // any throwable from decode or put other than BrokerProtocolException. A
                    // BrokerProtocolException supplies its own code.
                    String message = "OK";
                    
                    // check if the queue exists
                    if (!this.queueManager.hasQueue(queueName)) {
                        result = 1;
                        message = "The queue " + queueName + " was not found";
                    } else {
                        // we know the queue is there
                        Queue queue = this.queueManager.getQueue(queueName);
                        
                        // any local consumers?
                        if (queue.getConsumerCount() <= 0) {
                            result = 2;
                            message = "No local consumers for queue " + queueName;
                        } else {
                            // get the transcoder for this queue
                            Transcoder tc = queue.getTranscoder();                            
                            	try {
                            		Object item;
                            	
                            		item = tc.decode(entityContent);
                           			logger.trace("[{}] Parsed item: {}", queueName, item);
                            		try {
                            			this.putHandler.put(queueManager, queue, item);
                            		} catch (BrokerProtocolException e) {
                            			logger.error("", e);
                            			// Code and message come from the handler's exception; the
                            			// catch below never sees it.
                            			result = e.getErrorCode();
                            			message = e.getMessage();
                            		}
                            	} catch (Throwable t) {
                            		logger.error("", t);
                            		result = 4;
                            		message = "Unable to transcode byte array into an item";
                            	}                           	                            	
                            }                            
                    }
                                            
                    if (result == 0) {
                        logger.trace("[{}] Item transfer successful", queueName);
                    } else {
                        logger.error("[{}] Item transfer failed to Queue with result [{}] message [{}]", new Object[] { queueName, result, message });
                    }                        
                       
                    // The HTTP status stays at its default for every transfer outcome, so callers
                    // must read rc and msg.
                    ps.print("rc:" + result + "\n");
                    ps.print("msg:" + message + "\n");
                    return;
                    
                } else {
                    // not a POST request, thus not supported by this transfer method
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    ps.print("Probably not a POST request since body does not contain an entity");
                    return;
                }
            } else {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                ps.print("Unable to process cmd '" + cmd + "'");
                return;
            }
        } catch (Exception e) {
            // any exceptions need to be wrapped into either a ServletException
            // or as a regular IO exception
            if (e instanceof IOException) {
                throw (IOException)e;
            } else {
                throw new ServletException(e);
            }
        }
    }
     
    /**
     * Returns null when the length is unknown (-1), zero or there is no stream. Otherwise it
     * returns at most len bytes, fewer if the stream ends early. It always closes the stream.
     */
    private static byte[] requestToByteArray(HttpServletRequest request) throws IOException {
        // get the content length and stream
        int len = request.getContentLength();
        if (len <= 0) {
            return null;
        }
        ServletInputStream is = request.getInputStream();
        if (is == null) {
            return null;
        }

        // collect the data as it arrives into a growing buffer
        try {
            // The initial capacity is capped at 8192, so a large declared length does not allocate
            // its full size up front.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
            byte []buf = new byte[8192];
            // a single read may return fewer bytes than requested
            int remaining = len;
            while (remaining > 0) {
                // Reads never go past the declared length, even if the client sends more.
                int count = is.read(buf, 0, Math.min(buf.length, remaining));
                // Early end of stream returns the bytes read so far instead of failing.
                if (count < 0) {
                    break;
                }
                out.write(buf, 0, count);
                remaining -= count;
            }
            return out.toByteArray();
        } finally {
            is.close();
        }
    }
    
}
