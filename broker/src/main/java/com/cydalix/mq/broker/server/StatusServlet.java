/*
 * Builds an HTML status page for the broker from the live state of the local queue manager and the
 * distributed queue manager. The page has four tables: whether each manager is started, per-queue
 * counters for local queues, remote brokers each followed by a row naming their queues, and remote
 * queues each followed by rows for their primary and failover brokers. Each table is sorted by
 * copying its entries into a TreeMap or TreeSet keyed by name or URL before printing. Free-text
 * values such as names, URLs, type names and error messages pass through escapeHtml, while numbers
 * and state labels are printed as they are.
 */
package com.cydalix.mq.broker.server;

import com.cydalix.commons.util.LoadBalancedList;
import com.cydalix.commons.util.PeriodFormatterUtil;
import com.cydalix.mq.broker.DistributedQueueManager;
import com.cydalix.mq.broker.DistributedQueueState;
import com.cydalix.mq.broker.RemoteBrokerInfo;
import com.cydalix.mq.broker.RemoteQueueInfo;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(StatusServlet.class);

    /**
     * Both managers come in through the constructor and are only read from, again on every
     * request, so each page shows state at the moment it is rendered.
     */
    private final QueueManager queueManager;
    private final DistributedQueueManager dqm;

    public StatusServlet(QueueManager queueManager, DistributedQueueManager dqm) {
        this.queueManager = queueManager;
        this.dqm = dqm;
    }

    /**
     * Copies the string one character at a time and swaps the five HTML-special characters for
     * entities; for example "a<b & c" becomes "a&lt;b &amp; c". A null argument returns null,
     * which PrintWriter.print then writes as the text "null".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Overriding service instead of doGet means any HTTP method receives the same page. No content
     * type is set here.
     */
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        PrintWriter ps = response.getWriter();
        ps.println("<html>");
        ps.println(" <head>");
        ps.println("  <title>Queue Status</title>");
        ps.println("  <style type=\"text/css\">");
        ps.println("   h1, p, table, a, body { font-family: Helvetica,Verdana,Arial; font-size: 11px; }");
        ps.println("   h1 { font-size: 13px; font-weight: bold; }");
        ps.println("   table { border: solid 1px #999999; border-collapse:collapse; empty-cells: show; padding:2px; }");
        ps.println("   th { font-weight: bold; background-color:#666666; color:#FFFFFF; text-align: left; }");
        ps.println("   th, td  { border-collapse:collapse; border: solid 1px #999999; }");
        ps.println("   tr.queue  { background-color:#F5F5F5; }");
        ps.println("  </style>");
        ps.println(" </head>");
        ps.println(" <body>");
        ps.println("<h1>" + "Services" + "</h1>");
        ps.println("<table>");
        ps.println("<tr><th>Service</th><th>Status</th></tr>");
        ps.println("<tr><td>QueueManager</td><td>" + (queueManager.isStarted() ? "Started" : "Stopped") + "</td></tr>");
        ps.println("<tr><td>DistributedQueueManager</td><td>" + (dqm.isStarted() ? "Started" : "Stopped") + "</td></tr>");
        ps.println("</table>");
        ps.println("<h1>" + "Queues" + "</h1>");
        ps.println("<table>");
        ps.println("<tr><th>Queue Name</th><th>Size</th><th>Puts</th><th>Takes</th><th>Errors</th><th>Sessions</th><th>Consumers</th><th>Producers</th><th>Remote Processor?</th><th>Item Type</th></tr>");
        // An empty manager yields a single "None" row spanning all ten columns.
        if (queueManager.getQueueCount() <= 0) {
            ps.println("<tr><td colspan=10>None</td></tr>");
        } else {
            // Keys are queue names in natural String order, so uppercase names sort before
            // lowercase ones; if two enumerated queues shared a name, only the last would appear.
            TreeMap<String, Queue> sortedQueues = new TreeMap<String, Queue>();
            Enumeration<Queue> queues = queueManager.getQueues();
            while (queues.hasMoreElements()) {
                Queue queue = queues.nextElement();
                sortedQueues.put(queue.getName(), queue);
            }
            for (Queue queue : sortedQueues.values()) {
                ps.print("<tr><td>");
                ps.print(escapeHtml(queue.getName()));
                ps.print("</td><td align=right>");
                ps.print(queue.getSize());
                ps.print("</td><td align=right>");
                ps.print(queue.getPutCount());
                ps.print("</td><td align=right>");
                ps.print(queue.getTakeCount());
                ps.print("</td><td align=right>");
                ps.print(queue.getErrorCount());
                ps.print("</td><td align=right>");
                ps.print(queue.getSessionCount());
                ps.print("</td><td align=right>");
                ps.print(queue.getConsumerCount());
                ps.print("</td><td align=right>");
                ps.print(queue.getProducerCount());
                ps.print("</td><td align=center>");
                // Prints true or false depending on whether the distributed manager holds a
                // processor under this queue's name.
                ps.print(dqm.getQueueProcessors().containsKey(queue.getName()));
                ps.print("</td><td>");
                // Class.getCanonicalName returns null for anonymous and local classes, so such a
                // type shows up as "null" here.
                ps.print(escapeHtml(queue.getElementType().getCanonicalName()));
                ps.print("</td></tr>");
            }
        }
        ps.println("</table>");

        DistributedQueueState dqs = dqm.getDistributedQueueState();

        ps.println("<h1>" + "Distributed Queue State - Viewed By Remote Broker" + "</h1>");
        ps.println("<table>");
        ps.println("<tr><th>Remote Broker</th><th>Area</th><th>State</th><th>State Time</th><th>Last Available Date</th><th>Last Error Message</th></tr>");
        // Brokers are keyed by URL, so rows come out in URL order. Unlike the other two tables,
        // this one prints no "None" row when there are no brokers.
        TreeMap<String,RemoteBrokerInfo> sortedRemoteBrokers = new TreeMap<String,RemoteBrokerInfo>();
        for (RemoteBrokerInfo bi : dqs.getRemoteBrokers().values()) {
            sortedRemoteBrokers.put(bi.getUrl(), bi);
        }
        for (RemoteBrokerInfo bi : sortedRemoteBrokers.values()) {
            ps.print("<tr><td>");
            ps.print(escapeHtml(bi.getUrl()));
            ps.print("</td><td>");
            ps.print(bi.getAreaId());
            ps.print("</td><td>");
            // The broker's state number indexes the STATES label array directly.
            ps.print(RemoteBrokerInfo.STATES[bi.getState()]);
            ps.print("</td><td>");
            // Milliseconds since the last state change; a change 90,000 ms ago passes 90000 to the
            // uptime-style formatter.
            long stateDuration = System.currentTimeMillis() - bi.getLastStateChangedTime();
            ps.print(PeriodFormatterUtil.toLinuxUptimeStyleString(stateDuration));
            ps.print("</td><td>");
            // A time of zero or less is shown as "Never"; otherwise the Joda DateTime is printed
            // through its toString.
            ps.print(bi.getLastAvailableTime() <= 0 ? "Never" : new DateTime(bi.getLastAvailableTime()));
            ps.print("</td><td>");
            // Null messages become an empty cell instead of the escaper's null.
            ps.print(bi.getLastErrorMessage() == null ? "" : escapeHtml(bi.getLastErrorMessage()));
            ps.print("</td></tr>");
            // The extra shaded row is written only when the broker lists at least one queue.
            // Copying into a TreeSet sorts the names and drops duplicates.
            if (bi.getRemoteQueues().size() > 0) {
                ps.print("<tr class=\"queue\"><td colspan=6>");
                ps.print("&nbsp;>&nbsp; Remote Queues: ");
                TreeSet<String> sortedRemoteQueues = new TreeSet<String>();
                for (String q : bi.getRemoteQueues()) {
                    sortedRemoteQueues.add(q);
                }
                // The counter puts ", " before every name except the first, giving "a, b, c".
                int i = 0;
                for (String q : sortedRemoteQueues) {
                    if (i != 0) {
                        ps.print(", ");
                    }
                    ps.print(escapeHtml(q));
                    i++;
                }
                ps.print("</td></tr>");
            }
        }
        ps.println("</table>");
        ps.println("<h1>" + "Distributed Queue State - Viewed By Remote Queue" + "</h1>");

        ps.println("<table>");
        ps.println("<tr><th>Queue Name</th><th>State</th><th>State Time</th><th>Remote Brokers</th></tr>");
        // This table does print a "None" row spanning its four columns when there are no remote
        // queues.
        if (dqs.getRemoteQueues().size() <= 0) {
            ps.println("<tr><td colspan=4>None</td></tr>");
        } else {
            TreeMap<String,RemoteQueueInfo> sortedRemoteQueues = new TreeMap<String,RemoteQueueInfo>();
            for (RemoteQueueInfo qi : dqs.getRemoteQueues().values()) {
                sortedRemoteQueues.put(qi.getName(), qi);
            }
            for (RemoteQueueInfo qi : sortedRemoteQueues.values()) {
                ps.print("<tr><td>");
                ps.print(escapeHtml(qi.getName()));
                ps.print("</td><td>");
                // As with brokers, the queue's state number indexes its STATES array.
                ps.print(RemoteQueueInfo.STATES[qi.getState()]);
                ps.print("</td><td>");
                long stateDuration = System.currentTimeMillis() - qi.getLastStateChangedTime();
                ps.print(PeriodFormatterUtil.toLinuxUptimeStyleString(stateDuration));
                ps.print("</td><td>");
                // Writes a summary such as "all: 3 [primary: 2, failover: 1]", with each number
                // taken from its own getter.
                ps.print("all: ");
                ps.print(qi.getSize());
                ps.print(" [primary: ");
                ps.print(qi.getPrimarySize());
                ps.print(", failover: ");
                ps.print(qi.getFailoverSize());
                ps.print("]");
                ps.print("</td></tr>");


                // Writes one shaded row per primary node in the list's iteration order, escaping
                // the broker value and printing its weight; the failover rows follow after all
                // primary rows.
                for (LoadBalancedList.Node<String> entry : qi.getPrimaryList()) {
                    ps.print("<tr class=\"queue\"><td colspan=4>");
                    ps.print("&nbsp;>&nbsp; Primary Broker: " + escapeHtml(entry.getValue()) + " [weight: " + entry.getWeight() + "]");
                    ps.print("</td></tr>");
                }

                for (LoadBalancedList.Node<String> entry : qi.getFailoverList()) {
                    ps.print("<tr class=\"queue\"><td colspan=4>");
                    ps.print("&nbsp;>&nbsp; Failover Broker: " + escapeHtml(entry.getValue()) + " [weight: " + entry.getWeight() + "]");
                    ps.print("</td></tr>");
                }

            }
        }
        ps.println("</table>");

        ps.println(" </body>");
        ps.println("</html>");

        // The status is set only after the whole body has been written.
        response.setStatus(HttpServletResponse.SC_OK);
    }

}
