/*
 * Converts a map of queue ids to QueueInfo records between two file forms: a JSON form written and
 * read through a Jackson ObjectMapper, and an older line-based text form. The text writer first
 * builds three lookup tables that give each distinct queue, element and transcoder class name a
 * small integer id. It then writes a version header, the three tables, and one line per queue that
 * refers to classes by those ids. The text reader walks the same layout with a state machine and
 * turns the ids back into Class objects. readQueueInfoMap checks the first line, rewrites a
 * text-form file as JSON in place, and always returns the result of the JSON read.
 */
package com.cydalix.mq.queue.impl;

import com.cydalix.mq.queue.QueueFatalException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueInfoFileUtil {
    static private final Logger logger = LoggerFactory.getLogger(QueueInfoFileUtil.class);

    /**
     * Keys that open the header and section lines of the text form; every line is written as key,
     * then ': ', then value, and the reader checks the part before ': ' against these.
     */
    static private final String KEY_VERSION = "Version";
    static private final String KEY_CREATED = "Created";
    static private final String KEY_SECTION = "Section";
    static private final String KEY_ENTRIES = "Entries";

    // the latest version of the available file format (increment each time an
    // update is made to the file format)
    static private final int VERSION = 0x00000002;

    /**
     * Lines end in carriage return plus line feed; BufferedReader.readLine strips either ending,
     * so the reader does not depend on it.
     */
    static private final String NEWLINE = "\r\n";

    /**
     * Section names written after 'Section: ', in the fixed order in which the reader expects
     * them.
     */
    static private final String SECTION_QUEUE_TYPE_MAP = "queueTypeMap";
    static private final String SECTION_ELEMENT_TYPE_MAP = "elementTypeMap";
    static private final String SECTION_TRANSCODER_TYPE_MAP = "transcoderTypeMap";
    static private final String SECTION_QUEUE_INFO_MAP = "queueInfoMap";

    /**
     * States of the reader in file order; finishing a section raises the state by one, so these
     * values must stay consecutive and in this order, and STATE_DONE is the only state accepted at
     * end of file.
     */
    static private final int STATE_VERSION = 0;
    static private final int STATE_QUEUE_TYPE_MAP = 1;
    static private final int STATE_ELEMENT_TYPE_MAP = 2;
    static private final int STATE_TRANSCODER_TYPE_MAP = 3;
    static private final int STATE_QUEUE_INFO_MAP = 4;
    static private final int STATE_DONE = 5;

    /**
     * Numbers distinct queue class canonical names in order of first appearance while walking
     * queues by ascending queue id; for queues 1, 2, 3 with classes A, B, A the result is A=0,
     * B=1. The returned TreeMap is ordered by name, not by id.
     */
    static public TreeMap<String,Integer> createQueueTypeMap(TreeMap<Integer,QueueInfo> queueInfoMap) {
        TreeMap<String,Integer> queueTypeMap = new TreeMap<String,Integer>();
        int queueTypeId = 0;
        for (Entry<Integer,QueueInfo> entry : queueInfoMap.entrySet()) {
            QueueInfo queueInfo = entry.getValue();
            // if this qType has not been mapped yet...
            if (!queueTypeMap.containsKey(queueInfo.getQueueType().getCanonicalName())) {
                // assign a new id for it
                queueTypeMap.put(queueInfo.getQueueType().getCanonicalName(), queueTypeId);
                // increase the id number
                queueTypeId++;
            }
        }
        return queueTypeMap;
    }

    /**
     * Same numbering as createQueueTypeMap, applied to element class names; its ids are
     * independent of the other two tables.
     */
    static public TreeMap<String,Integer> createElementTypeMap(TreeMap<Integer,QueueInfo> queueInfoMap) {
        TreeMap<String,Integer> elementTypeMap = new TreeMap<String,Integer>();
        int elementTypeId = 0;
        for (Entry<Integer,QueueInfo> entry : queueInfoMap.entrySet()) {
            QueueInfo queueInfo = entry.getValue();
            // if this eType has not been mapped yet...
            if (!elementTypeMap.containsKey(queueInfo.getElementType().getCanonicalName())) {
                // assign a new id for it
                elementTypeMap.put(queueInfo.getElementType().getCanonicalName(), elementTypeId);
                // increase the id number
                elementTypeId++;
            }
        }
        return elementTypeMap;
    }

    /**
     * Same numbering again for transcoder class names, starting from 0.
     */
    static public TreeMap<String,Integer> createTranscoderTypeMap(TreeMap<Integer,QueueInfo> queueInfoMap) {
        TreeMap<String,Integer> transcoderTypeMap = new TreeMap<String,Integer>();
        int transcoderTypeId = 0;
        for (Entry<Integer,QueueInfo> entry : queueInfoMap.entrySet()) {
            QueueInfo queueInfo = entry.getValue();
            // if this tType has not been mapped yet...
            if (!transcoderTypeMap.containsKey(queueInfo.getTranscoderType().getCanonicalName())) {
                // assign a new id for it
                transcoderTypeMap.put(queueInfo.getTranscoderType().getCanonicalName(), transcoderTypeId);
                // increase the id number
                transcoderTypeId++;
            }
        }
        return transcoderTypeMap;
    }

    /**
     * Writes only JSON; the text form is produced only by writeQueueInfoMapOld.
     */
    static public void writeQueueInfoMap(File file, TreeMap<Integer,QueueInfo> queueInfoMap) throws QueueFatalException, IOException {
        writeQueueInfoMapAsJson(file, queueInfoMap);
    }

    /**
     * Jackson writes the TreeMap as a JSON object whose field names are the integer queue ids as
     * strings, in ascending id order, with each QueueInfo serialized as the value.
     */
    static public void writeQueueInfoMapAsJson(File file, TreeMap<Integer,QueueInfo> queueInfoMap) throws QueueFatalException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.writeValue(file, queueInfoMap);
    }

    /**
     * Converts argv[0] to JSON in argv[1]; both arguments are required. Because it goes through
     * readQueueInfoMap, an input file in the text form is itself rewritten as JSON before the
     * output is written.
     */
    static public void main(String[] argv) throws Exception {
        File infile = new File(argv[0]);
        File outfile = new File(argv[1]);
        TreeMap<Integer,QueueInfo> queueInfoMap = readQueueInfoMap(infile);
        writeQueueInfoMapAsJson(outfile, queueInfoMap);
    }

    static public void writeQueueInfoMapOld(File file, TreeMap<Integer,QueueInfo> queueInfoMap) throws QueueFatalException, IOException {
        // The three tables are built from the same map that is written below, so every class met
        // in the queue loop has an id.
        TreeMap<String,Integer> queueTypeMap = createQueueTypeMap(queueInfoMap);
        TreeMap<String,Integer> elementTypeMap = createElementTypeMap(queueInfoMap);
        TreeMap<String,Integer> transcoderTypeMap = createTranscoderTypeMap(queueInfoMap);

        // A map with no queues still produces all four sections, each with 'Entries: 0'.
        logger.info("Writing QueueInfo map file [queues=" + queueInfoMap.size() + ", queueTypes=" + queueTypeMap.size() + ", elementTypes=" + elementTypeMap.size() + ", transcoderTypes=" + transcoderTypeMap.size() + "] to " + file);

        // open a FileWriter
        FileWriter fw = new FileWriter(file);
        BufferedWriter out = new BufferedWriter(fw);
        // Creation time in UTC; its ISO text contains ':' but not ': ', so the reader still splits
        // this line into exactly two parts.
        DateTime dt = new DateTime().toDateTime(DateTimeZone.UTC);
        // Layout: 'Version: n', 'Created: time', then for each of the four sections a 'Section:
        // name' line, an 'Entries: n' line and n lines of 'id: value'. The version written is
        // always VERSION, which makes the reader expect the queueTypeMap section.
        try {
            // write the version
            out.write(KEY_VERSION + ": " + VERSION + NEWLINE);
            // datetime
            out.write(KEY_CREATED + ": " + dt.toString() + NEWLINE);

            // section: queue type map
            out.write(KEY_SECTION + ": " + SECTION_QUEUE_TYPE_MAP + NEWLINE);
            // There is no end marker, so this count is how the reader knows where each section
            // stops.
            out.write(KEY_ENTRIES + ": " + queueTypeMap.size() + NEWLINE);
            for (Entry<String,Integer> entry : queueTypeMap.entrySet()) {
                // Each table line is 'id: canonicalName', listed in name order rather than id
                // order.
                out.write(entry.getValue().toString());
                out.write(": ");
                out.write(entry.getKey());
                out.write(NEWLINE);
            }

            // section: element type map
            out.write(KEY_SECTION + ": " + SECTION_ELEMENT_TYPE_MAP + NEWLINE);
            out.write(KEY_ENTRIES + ": " + elementTypeMap.size() + NEWLINE);
            for (Entry<String,Integer> entry : elementTypeMap.entrySet()) {
                out.write(entry.getValue().toString());
                out.write(": ");
                out.write(entry.getKey());
                out.write(NEWLINE);
            }

            // section: transcoder type map
            out.write(KEY_SECTION + ": " + SECTION_TRANSCODER_TYPE_MAP + NEWLINE);
            out.write(KEY_ENTRIES + ": " + transcoderTypeMap.size() + NEWLINE);
            for (Entry<String,Integer> entry : transcoderTypeMap.entrySet()) {
                out.write(entry.getValue().toString());
                out.write(": ");
                out.write(entry.getKey());
                out.write(NEWLINE);
            }

            // section: queueInfo map
            out.write(KEY_SECTION + ": " + SECTION_QUEUE_INFO_MAP + NEWLINE);
            out.write(KEY_ENTRIES + ": " + queueInfoMap.size() + NEWLINE);
            for (Entry<Integer,QueueInfo> entry : queueInfoMap.entrySet()) {
                QueueInfo queueInfo = entry.getValue();
                // These lookups find their ids because the tables came from this same map; the
                // checks stop the write before a line with a missing id is produced.
                Integer qTypeId = queueTypeMap.get(queueInfo.getQueueType().getCanonicalName());
                if (qTypeId == null) {
                    throw new QueueFatalException("QueueType " + queueInfo.getQueueType() + " was unmapped, should be impossible");
                }
                Integer elemTypeId = elementTypeMap.get(queueInfo.getElementType().getCanonicalName());
                if (elemTypeId == null) {
                    throw new QueueFatalException("ElementType " + queueInfo.getElementType() + " was unmapped, should be impossible");
                }
                Integer transTypeId = transcoderTypeMap.get(queueInfo.getTranscoderType().getCanonicalName());
                if (transTypeId == null) {
                    throw new QueueFatalException("TranscoderType " + queueInfo.getTranscoderType() + " was unmapped, should be impossible");
                }
                // Queue line: 'queueId: name,elementTypeId,transcoderTypeId,queueTypeId'. The
                // reader treats the fourth token as optional, so the first three keep the same
                // positions with or without it.
                out.write(entry.getKey().toString());
                out.write(": ");
                out.write(queueInfo.getQueueName());
                out.write(",");
                out.write(elemTypeId.toString());
                out.write(",");
                out.write(transTypeId.toString());
                // always include the queueType id at the end
                out.write(",");
                out.write(qTypeId.toString());
                out.write(NEWLINE);
            }

            // flush before closing
            out.flush();
        } finally {
            // close the writer
            out.close();
        }
    }

    /**
     * Only the first line is read to detect the text form. A file starting with 'Version' is
     * parsed as text, deleted and rewritten as JSON at the same path, so the conversion happens on
     * the first read only. A file with no lines skips conversion and goes straight to the JSON
     * read.
     */
    static public TreeMap<Integer,QueueInfo> readQueueInfoMap(File file) throws QueueFatalException, IOException {

        FileReader fr = new FileReader(file);
        BufferedReader in = new BufferedReader(fr);
        // The reader is closed at once because each later step opens the file on its own.
        String line = in.readLine();
        in.close();

        if (line != null && line.startsWith(KEY_VERSION)) {
            TreeMap<Integer,QueueInfo> queueInfoMap = readQueueInfoMapOld(file);
            // replace the old format file with its json form
            file.delete();
            // From here on the file holds the JSON form, so later calls take the JSON path
            // directly.
            writeQueueInfoMapAsJson(file, queueInfoMap);
        }

        return readQueueInfoMapAsJson(file);

    }

    static public TreeMap<Integer,QueueInfo> readQueueInfoMapAsJson(File file) throws QueueFatalException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        // The anonymous TypeReference keeps the generic type, so Jackson turns the JSON field
        // names back into Integer keys and builds QueueInfo values rather than plain maps.
        return mapper.readValue(file, new TypeReference<TreeMap<Integer,QueueInfo>>() {} );
    }

    /**
     * Parses the text form line by line. state says which section is being read, and
     * sectionLineNum counts lines within it: 0 is the 'Version' or 'Section' line, 1 is the
     * 'Created' or 'Entries' line, and 2 and up are entries. lineNum is the 1-based file line used
     * in error messages. Any line that breaks the layout throws QueueFatalException, and an empty
     * or truncated file fails the final state check.
     */
    static public TreeMap<Integer,QueueInfo> readQueueInfoMapOld(File file) throws QueueFatalException, IOException {

        logger.info("Reading QueueInfo map file from " + file);

        FileReader fr = new FileReader(file);
        BufferedReader in = new BufferedReader(fr);

        // Tables keyed the other way round from the writer's, id to class name; they are filled
        // from the first three sections and used to resolve the queue lines.
        TreeMap<Integer,String> queueTypeMap = new TreeMap<Integer,String>();
        TreeMap<Integer,String> elementTypeMap = new TreeMap<Integer,String>();
        TreeMap<Integer,String> transcoderTypeMap = new TreeMap<Integer,String>();
        TreeMap<Integer,QueueInfo> queueInfoMap = new TreeMap<Integer,QueueInfo>();

        // big loop will read til no lines are left
        int state = STATE_VERSION;
        int lineNum = 1;
        int sectionLineNum = 0;
        // expectedEntries comes from the current section's 'Entries' line, and currentEntries
        // counts the entry lines read; the section ends when the count reaches the expected
        // number.
        int expectedEntries = 0;
        int currentEntries = 0;
        // The header version decides whether a queueTypeMap section follows.
        int version = 0;
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // lines are always made up of key/value pairs separated by ": "
                String[] s = line.split(": ");
                if (s == null || s.length != 2) {
                    throw new QueueFatalException("Unable to split line '" + line + "' into 2 strings delimited by an ': ' string @ lineNum=" + lineNum);
                }
            
                if (state == STATE_VERSION) {
                    if (sectionLineNum == 0) {
                        if (!s[0].equals(KEY_VERSION)) {
                            throw new QueueFatalException("Expected version key to start @ lineNum=" + lineNum);
                        }
                        try {
                            version = Integer.parseInt(s[1]);
                        } catch (NumberFormatException e) {
                            throw new QueueFatalException("Unable to parse version '" + s[1] + "' @ lineNum=" + lineNum, e);
                        }
                    
                        // Accepts versions 0 through VERSION, which is currently 0 to 2; anything
                        // newer is rejected.
                        if (version < 0 || version > VERSION) {
                            throw new QueueFatalException("Version " + version + " in queueInfoMap file not supported @ lineNum=" + lineNum);
                        }
                    
                    } else if (sectionLineNum == 1) {
                        if (!s[0].equals(KEY_CREATED)) {
                            throw new QueueFatalException("Expected created key to start @ lineNum=" + lineNum);
                        }
                    
                        // we're done with versions
                        if (version == 1) {
                            // Version 1 files have no queueTypeMap section, so the state jumps
                            // from STATE_VERSION (0) to STATE_ELEMENT_TYPE_MAP (2).
                            state+=2;
                        } else if (version == 2) {
                            // Version 2 moves to STATE_QUEUE_TYPE_MAP (1) and reads the queue type
                            // table first.
                            state++;
                        }
                        // Set to -1 because the shared increment at the end of the loop brings it
                        // to 0, the first line of the next section.
                        sectionLineNum = -1;
                    } else {
                        throw new QueueFatalException("Only two lines suppported in version section @ lineNum=" + lineNum);
                    }
                } else if (state == STATE_QUEUE_TYPE_MAP) {
                    if (sectionLineNum == 0) {
                        if (!s[0].equals(KEY_SECTION)) {
                            throw new QueueFatalException("Expected section key to start @ lineNum=" + lineNum);
                        }
                        if (!s[1].equals(SECTION_QUEUE_TYPE_MAP)) {
                            throw new QueueFatalException("Expected section " + SECTION_QUEUE_TYPE_MAP + " to start @ lineNum=" + lineNum);
                        }
                    } else if (sectionLineNum == 1) {
                        if (!s[0].equals(KEY_ENTRIES)) {
                            throw new QueueFatalException("Expected entries key to start @ lineNum=" + lineNum);
                        }
                        try {
                            // A count of 0 closes the section at once below, so the next line must
                            // start the following section.
                            expectedEntries = Integer.parseInt(s[1]);
                        } catch (NumberFormatException e) {
                            throw new QueueFatalException("Unable to parse entries size '" + s[1] + "' @ lineNum=" + lineNum, e);
                        }
                        currentEntries = 0;
                        // only skip if we expect 0 lines otherwise continue on down
                        if (expectedEntries == 0) {
                            state++;
                            // make sure we reset the line value
                            sectionLineNum = -1;
                        }
                    } else {
                        Integer queueTypeId = 0;
                        try {
                            // Entry lines are 'id: className'; ids must be integers and distinct
                            // within the section, and the order of the lines is free.
                            queueTypeId = Integer.valueOf(s[0]);
                        } catch (NumberFormatException e) {
                            throw new QueueFatalException("Unable to parse queueTypeId '" + s[0] + "' @ lineNum=" + lineNum, e);
                        }
                        if (queueTypeMap.containsKey(queueTypeId)) {
                            throw new QueueFatalException("Duplicate queueTypeId " + queueTypeId + " found @ lineNum=" + lineNum);
                        }
                        queueTypeMap.put(queueTypeId, s[1]);
                        currentEntries++;
                        // With 'Entries: 2', the second id line moves the state on to the element
                        // type section.
                        if (currentEntries >= expectedEntries) {
                            state++;
                            // make sure we reset the line value
                            sectionLineNum = -1;
                        }
                    }
                } else if (state == STATE_ELEMENT_TYPE_MAP) {
                    if (sectionLineNum == 0) {
                        if (!s[0].equals(KEY_SECTION)) {
                            throw new QueueFatalException("Expected section key to start @ lineNum=" + lineNum);
                        }
                        if (!s[1].equals(SECTION_ELEMENT_TYPE_MAP)) {
                            throw new QueueFatalException("Expected section " + SECTION_ELEMENT_TYPE_MAP + " to start @ lineNum=" + lineNum);
                        }
                    } else if (sectionLineNum == 1) {
                        if (!s[0].equals(KEY_ENTRIES)) {
                            throw new QueueFatalException("Expected entries key to start @ lineNum=" + lineNum);
                        }
                        try {
                            expectedEntries = Integer.parseInt(s[1]);
                        } catch (NumberFormatException e) {
                            throw new QueueFatalException("Unable to parse entries size '" + s[1] + "' @ lineNum=" + lineNum, e);
                        }
                        currentEntries = 0;
                        // only skip if we expect 0 lines otherwise continue on down
                        if (expectedEntries == 0) {
                            state++;
                            // make sure we reset the line value
                            sectionLineNum = -1;
                        }
                    } else {
                        Integer elementTypeId = 0;
                        try {
                            // Same entry rules as the queue type section, filling elementTypeMap.
                            elementTypeId = Integer.valueOf(s[0]);
                        } catch (NumberFormatException e) {
                            throw new QueueFatalException("Unable to parse elementTypeId '" + s[0] + "' @ lineNum=" + lineNum, e);
                        }
                        if (elementTypeMap.containsKey(elementTypeId)) {
                            throw new QueueFatalException("Duplicate elementTypeId " + elementTypeId + " found @ lineNum=" + lineNum);
                        }
                        elementTypeMap.put(elementTypeId, s[1]);
                        currentEntries++;
                        if (currentEntries >= expectedEntries) {
                            state++;
                            // make sure we reset the line value
                            sectionLineNum = -1;
                        }
                    }
                } else if (state == STATE_TRANSCODER_TYPE_MAP) {
                    if (sectionLineNum == 0) {
                        if (!s[0].equals(KEY_SECTION)) {
                            throw new QueueFatalException("Expected section key to start @ lineNum=" + lineNum);
                        }
                        if (!s[1].equals(SECTION_TRANSCODER_TYPE_MAP)) {
                            throw new QueueFatalException("Expected section " + SECTION_TRANSCODER_TYPE_MAP + " to start @ lineNum=" + lineNum);
                        }
                    } else if (sectionLineNum == 1) {
                        if (!s[0].equals(KEY_ENTRIES)) {
                            throw new QueueFatalException("Expected entries key to start @ lineNum=" + lineNum);
                        }
                        try {
                            expectedEntries = Integer.parseInt(s[1]);
                        } catch (NumberFormatException e) {
                            throw new QueueFatalException("Unable to parse entries size '" + s[1] + "' @ lineNum=" + lineNum, e);
                        }
                        currentEntries = 0;
                        // only skip if we expect 0 lines otherwise continue on down
                        if (expectedEntries == 0) {
                            state++;
                            // make sure we reset the line value
                            sectionLineNum = -1;
                        }
                    } else {
                        Integer transcoderTypeId = null;
                        try {
                            // Same entry rules again, filling transcoderTypeMap.
                            transcoderTypeId = Integer.valueOf(s[0]);
                        } catch (NumberFormatException e) {
                            throw new QueueFatalException("Unable to parse transcoderTypeId '" + s[0] + "' @ lineNum=" + lineNum, e);
                        }
                        if (transcoderTypeMap.containsKey(transcoderTypeId)) {
                            throw new QueueFatalException("Duplicate transcoderTypeId " + transcoderTypeId + " found @ lineNum=" + lineNum);
                        }
                        transcoderTypeMap.put(transcoderTypeId, s[1]);
                        currentEntries++;
                        if (currentEntries >= expectedEntries) {
                            state++;
                            // make sure we reset the line value
                            sectionLineNum = -1;
                        }
                    }
                } else if (state == STATE_QUEUE_INFO_MAP) {
                    if (sectionLineNum == 0) {
                        if (!s[0].equals(KEY_SECTION)) {
                            throw new QueueFatalException("Expected section key to start @ lineNum=" + lineNum);
                        }
                        if (!s[1].equals(SECTION_QUEUE_INFO_MAP)) {
                            throw new QueueFatalException("Expected section " + SECTION_QUEUE_INFO_MAP + " to start @ lineNum=" + lineNum);
                        }
                    } else if (sectionLineNum == 1) {
                        if (!s[0].equals(KEY_ENTRIES)) {
                            throw new QueueFatalException("Expected entries key to start @ lineNum=" + lineNum);
                        }
                        try {
                            expectedEntries = Integer.parseInt(s[1]);
                        } catch (NumberFormatException e) {
                            throw new QueueFatalException("Unable to parse entries size '" + s[1] + "' @ lineNum=" + lineNum, e);
                        }
                        currentEntries = 0;
                        // only skip if we expect 0 lines otherwise continue on down
                        if (expectedEntries == 0) {
                            state++;
                            // make sure we reset the line value
                            sectionLineNum = -1;
                        }
                    } else {
                        Integer queueId = 0;
                        try {
                            queueId = Integer.valueOf(s[0]);
                        } catch (NumberFormatException e) {
                            throw new QueueFatalException("Unable to parse queueId '" + s[0] + "' @ lineNum=" + lineNum, e);
                        }

                        // line value must be broken into 3 parts (4 parts optionally)
                        // first part is the queueName, second part is the elementType
                        // id, and the third is the transcoderType id

                        String[] i = s[1].split(",");
                        // The queue name is the first comma token, so it must contain no comma for
                        // the token count and positions to come out right.
                        if (i == null || (i.length != 3 && i.length != 4)) {
                            throw new QueueFatalException("Unable to split line '" + s[1] + "' into 3 or 4 tokens delimited by an ',' string @ lineNum=" + lineNum);
                        }

                        // do 4 tokens, but make the 4th optional
                        String queueName = i[0];
                        Integer queueTypeId = null;
                        Integer elementTypeId = null;
                        Integer transcoderTypeId = null;

                        try {
                            elementTypeId = Integer.valueOf(i[1]);
                        } catch (NumberFormatException e) {
                            throw new QueueFatalException("Unable to parse elementTypeId '" + i[1] + "' @ lineNum=" + lineNum, e);
                        }

                        try {
                            transcoderTypeId = Integer.valueOf(i[2]);
                        } catch (NumberFormatException e) {
                            throw new QueueFatalException("Unable to parse transcoderTypeId '" + i[2] + "' @ lineNum=" + lineNum, e);
                        }

                        // this item is optional!
                        try {
                            if (i.length > 3) {
                                // With only three tokens queueTypeId stays null, and no queue type
                                // is looked up below.
                                queueTypeId = Integer.valueOf(i[3]);
                            }
                        } catch (NumberFormatException e) {
                            throw new QueueFatalException("Unable to parse queueTypeId '" + i[3] + "' @ lineNum=" + lineNum, e);
                        }

                        String queueTypeString = null;
                        if (queueTypeId != null) {
                            // A fourth token must name an id from the queueTypeMap section; in a
                            // version 1 file that table is empty, so any fourth token fails here.
                            queueTypeString = queueTypeMap.get(queueTypeId);
                            if (queueTypeString == null) {
                                throw new QueueFatalException("Unable to find mapping for queueTypeId=" + queueTypeId + " @ lineNum=" + lineNum);
                            }
                        }

                        String elementTypeString = elementTypeMap.get(elementTypeId);
                        if (elementTypeString == null) {
                            throw new QueueFatalException("Unable to find mapping for elementTypeId=" + elementTypeId + " @ lineNum=" + lineNum);
                        }

                        String transcoderTypeString = transcoderTypeMap.get(transcoderTypeId);
                        if (transcoderTypeString == null) {
                            throw new QueueFatalException("Unable to find mapping for transcoderTypeId=" + transcoderTypeId + " @ lineNum=" + lineNum);
                        }

                        Class queueType = null;
                        Class elementType = null;
                        Class transcoderType = null;

                        if (queueTypeString != null) {
                            try {
                                // Class names are loaded with Class.forName, so every class named
                                // in the file must be loadable when it is read.
                                queueType = Class.forName(queueTypeString);
                            } catch (Exception e) {
                                throw new QueueFatalException("Unable to find class for queueType=" + queueTypeString + " @ lineNum=" + lineNum);
                            }
                        }

                        try {
                            elementType = Class.forName(elementTypeString);
                        } catch (Exception e) {
                            throw new QueueFatalException("Unable to find class for elementType=" + elementTypeString + " @ lineNum=" + lineNum);
                        }

                        try {
                            transcoderType = Class.forName(transcoderTypeString);
                        } catch (Exception e) {
                            throw new QueueFatalException("Unable to find class for transcoderType=" + transcoderTypeString + " @ lineNum=" + lineNum);
                        }
                    
                        // A repeated queue id is an error, not an overwrite.
                        if (queueInfoMap.containsKey(queueId)) {
                            throw new QueueFatalException("Duplicate queueId=" + queueId + " found @ lineNum=" + lineNum);
                        } else {
                            // Without a fourth token the QueueInfo is built with the
                            // three-argument constructor and takes no queue type from the file.
                            if (queueType != null) {
                                // queueType was included
                                queueInfoMap.put(queueId, new QueueInfo(queueName, queueType, elementType, transcoderType));
                            } else {
                                // without queueType
                                queueInfoMap.put(queueId, new QueueInfo(queueName, elementType, transcoderType));
                            }
                        
                        }
                        currentEntries++;
                        if (currentEntries >= expectedEntries) {
                            // The last expected queue line sets STATE_DONE; any further lines must
                            // still split into two parts but are otherwise ignored.
                            state++;
                            // make sure we reset the line value
                            sectionLineNum = -1;
                        }
                    }
                }
            
                // Advances both counters for every line; lineNum is never reset, so error messages
                // give the position in the whole file.
                sectionLineNum++;
                lineNum++;
            }
        } finally {
            // The finally block releases the file whether parsing finishes or throws.
            in.close();
        }

        // make sure state is in expected final state if entire file was parsed correctly
        if (state != STATE_DONE) {
            // Reached when the file ends early, for example after the header alone or with fewer
            // entry lines than an 'Entries' line promised.
            throw new QueueFatalException("State not in expected state if entire queueInfoMap file was parsed correctly");
        }

        return queueInfoMap;
    }

}
