package com.cydalix.mq.broker.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the text replies of a remote broker: one "key:value" line per field, as the
 * BrokerServlet writes them. Empty lines are skipped; any other line it cannot read, and a reply
 * without an "rc:" line, throw ProtocolParsingException.
 */
public class ProtocolFactory {

    /**
     * Reads a monitor reply: "rc:", "ver:", "area:" and one "q:&lt;name&gt;,&lt;weight&gt;" line per
     * queue (e.g. "q:orders,2").
     */
    static public MonitorResponse parseMonitorResponse(String body) throws ProtocolParsingException {
        MonitorResponse response = new MonitorResponse();
        for (String[] field : parse(body, response)) {
            if (field[0].equals("area")) {
                // A repeated area line overwrites the earlier one.
                response.setAreaId(toInt(field[1]));
            } else if (field[0].equals("q")) {
                // the weight follows the last comma
                int pos = field[1].lastIndexOf(',');
                // Rejects a line with no comma or an empty name; a name may itself hold commas:
                // "q:a,b,3" gives name "a,b", weight 3.
                if (pos <= 0) {
                    throw new ProtocolParsingException("Queue line [" + field[1] + "] is not <name>,<weight>");
                }
                response.addQueue(field[1].substring(0, pos), toInt(field[1].substring(pos + 1)));
            } else {
                throw new ProtocolParsingException("Unknown monitor response field [" + field[0] + "]");
            }
        }
        return response;
    }

    /**
     * Reads a transfer reply: "rc:" and "msg:" (e.g. "rc:0\nmsg:OK\n").
     */
    static public TransferResponse parseTransferResponse(String body) throws ProtocolParsingException {
        TransferResponse response = new TransferResponse();
        List<String[]> others = parse(body, response);
        // A transfer reply accepts no extra fields, not even "area".
        if (!others.isEmpty()) {
            throw new ProtocolParsingException("Unknown transfer response field [" + others.get(0)[0] + "]");
        }
        return response;
    }

    /**
     * Sets the fields every response has ("rc", "ver", "msg") and returns the other fields as
     * {key, value} pairs in their order.
     */
    static private List<String[]> parse(String body, BaseResponse response) throws ProtocolParsingException {
        List<String[]> others = new ArrayList<String[]>();
        boolean hasResultCode = false;
        // Accepts CRLF or LF endings; split drops trailing empty strings.
        for (String line : body.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            int pos = line.indexOf(':');
            // Rejects a line with no ':' and one with an empty key.
            if (pos <= 0) {
                throw new ProtocolParsingException("Line [" + line + "] is not <key>:<value>");
            }
            String key = line.substring(0, pos);
            // the value may itself contain ':' (e.g. in a msg)
            String value = line.substring(pos + 1);
            // A repeated rc line overwrites the earlier one, as do repeated ver and msg lines.
            if (key.equals("rc")) {
                response.setResultCode(toInt(value));
                hasResultCode = true;
            } else if (key.equals("ver")) {
                // The cast keeps the low 8 bits: "ver:300" becomes 44.
                response.setVersion((byte) toInt(value));
            } else if (key.equals("msg")) {
                response.setMessage(value);
            } else {
                others.add(new String[] { key, value });
            }
        }
        if (!hasResultCode) {
            throw new ProtocolParsingException("Response has no rc line");
        }
        return others;
    }

    static private int toInt(String value) throws ProtocolParsingException {
        try {
            // Surrounding spaces are allowed: "rc: 0" reads as 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ProtocolParsingException("Value [" + value + "] is not a number", e);
        }
    }
}
