/*
 * Feeds ProtocolFactory literal reply texts and checks both the parsed fields and the inputs it
 * must reject.
 */
package com.cydalix.mq.broker.protocol;

import static org.junit.Assert.*;

import org.junit.Test;

public class ProtocolFactoryTest {

    @Test
    public void readsMonitorAndTransferReplies() throws Exception {
        // The queue "a,b" with weight 0 shows the weight is split off at the last comma. This
        // reply uses line feeds, while the transfer reply below uses CRLF.
        MonitorResponse monitor = ProtocolFactory.parseMonitorResponse("rc:0\nver:2\narea:3\nq:orders,2\nq:a,b,0\n");
        assertEquals(0, monitor.getResultCode());
        assertEquals(2, monitor.getVersion());
        assertEquals(3, monitor.getAreaId());
        assertEquals(Integer.valueOf(2), monitor.getQueues().get("orders"));
        assertEquals(Integer.valueOf(0), monitor.getQueues().get("a,b"));
        assertEquals(2, monitor.getQueues().size());

        TransferResponse transfer = ProtocolFactory.parseTransferResponse("rc:2\r\nmsg:No local consumers: q\r\n");
        assertEquals(2, transfer.getResultCode());
        assertEquals("No local consumers: q", transfer.getMessage());
    }

    @Test
    public void refusesTextItCannotRead() {
        // Each text fails for its own reason: no rc line, a queue line without a comma, a
        // non-numeric weight, a non-numeric rc, a line without a colon, and an unknown key.
        String[] monitors = { "", "rc:0\nq:orders\n", "rc:0\nq:orders,x\n", "rc:x\n", "rc:0\nhello\n", "rc:0\nfoo:1\n" };
        for (String text : monitors) {
            try {
                ProtocolFactory.parseMonitorResponse(text);
                fail("parsed [" + text + "]");
            } catch (ProtocolParsingException e) {
                // expected
            }
        }
        try {
            // "area" is read only in monitor replies, so in a transfer reply it counts as an
            // unknown field.
            ProtocolFactory.parseTransferResponse("rc:0\narea:1\n");
            fail("parsed a transfer reply with an area");
        } catch (ProtocolParsingException e) {
            // expected
        }
    }
}
