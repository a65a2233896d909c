/*
 * Writes a plain text snapshot of the broker for any request method. It walks the queue manager's
 * local queues first, then the remote queues held in the distributed queue manager's state, and
 * prints one comma-separated key=value line for each. Both managers are given at construction and
 * are only read here.
 */
package com.cydalix.mq.broker.server;

import com.cydalix.mq.broker.DistributedQueueManager;
import com.cydalix.mq.broker.RemoteQueueInfo;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plain text view of the broker: a line per local queue (name, size, consumers,
 * producers, whether a remote processor is attached), then a line per remote
 * queue (name, state).
 */
@SuppressWarnings("serial")
public class ObserveServlet extends HttpServlet {

    private final QueueManager queueManager;
    private final DistributedQueueManager dqm;

    public ObserveServlet(QueueManager queueManager, DistributedQueueManager dqm) {
        this.queueManager = queueManager;
        this.dqm = dqm;
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain");
        PrintWriter ps = response.getWriter();

        Enumeration<Queue> queues = queueManager.getQueues();
        while (queues.hasMoreElements()) {
            Queue queue = queues.nextElement();
            ps.print("queue:" + queue.getName());
            ps.print(",size=" + queue.getSize());
            ps.print(",consumers=" + queue.getConsumerCount());
            ps.print(",producers=" + queue.getProducerCount());
            // The processor map is looked up again for every line, so each queue's value reflects
            // the map at the moment that queue is printed. It is not one snapshot taken for the
            // whole page.
            ps.print(",remoteProcessor=" + dqm.getQueueProcessors().containsKey(queue.getName()));
            ps.print("\n");
        }

        for (RemoteQueueInfo qi : dqm.getDistributedQueueState().getRemoteQueues().values()) {
            ps.print("remote:" + qi.getName());
            // The numeric state is an index into STATES, which gives the printed name, for example
            // "Available" as BrokerServerTest expects.
            ps.print(",state=" + RemoteQueueInfo.STATES[qi.getState()]);
            ps.print("\n");
        }
    }

}
