/*
 * Checks the converter that turns old line-based queue-info files into JSON. Each test writes a
 * text file made of typed sections, runs the command-line entry point and reads the JSON back. In
 * version 1 a queue line carries a name, an element-type index and a transcoder index, and every
 * queue becomes a DefaultQueue. Version 2 adds a fourth index into a queue-type section. A
 * malformed file must make the reader throw and leave the file byte for byte as it was.
 */
package com.cydalix.mq.queue.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cydalix.mq.queue.QueueFatalException;
import com.cydalix.mq.transcoder.LongTranscoder;
import com.cydalix.mq.transcoder.UTF8StringTranscoder;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueueInfoFileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Header line that follows the version line in both formats; every line ends in CRLF, as the
     * parser's input is written here.
     */
    private static final String HEAD = "Created: 2012-01-01T00:00:00.000Z\r\n";
    /**
     * Index tables shared by both formats: index 0 is String with UTF8StringTranscoder, index 1 is
     * Long with LongTranscoder, and queue lines refer to types only by these numbers.
     */
    private static final String TYPES = "Section: elementTypeMap\r\nEntries: 2\r\n0: java.lang.String\r\n1: java.lang.Long\r\n"
        + "Section: transcoderTypeMap\r\nEntries: 2\r\n0: com.cydalix.mq.transcoder.UTF8StringTranscoder\r\n"
        + "1: com.cydalix.mq.transcoder.LongTranscoder\r\n";

    /**
     * Each call makes a new file in the per-test temporary folder, so no test sees another's
     * input.
     */
    private File write(String text) throws Exception {
        File f = tmp.newFile();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /** Runs the command on the old-format text; the output, and the input rewritten in place, read back as JSON. */
    private TreeMap<Integer,QueueInfo> convert(String text) throws Exception {
        File in = write(text);
        File out = new File(tmp.getRoot(), "out.json");
        QueueInfoFileUtil.main(new String[] { in.getPath(), out.getPath() });
        TreeMap<Integer,QueueInfo> map = QueueInfoFileUtil.readQueueInfoMapAsJson(out);
        // The two maps can only be equal if the converter also replaced the input file with the
        // same JSON it wrote to the output.
        assertEquals(map, QueueInfoFileUtil.readQueueInfoMapAsJson(in));
        return map;
    }

    @Test
    public void convertsVersion1FilesWhoseQueuesAreDefaultQueues() throws Exception {
        // The line "3: a,0,0" reads as queue id 3, name a, element index 0 (String) and transcoder
        // index 0 (UTF8StringTranscoder); "7: b,1,1" gives Long with LongTranscoder.
        TreeMap<Integer,QueueInfo> map = convert("Version: 1\r\n" + HEAD + TYPES
            + "Section: queueInfoMap\r\nEntries: 2\r\n3: a,0,0\r\n7: b,1,1\r\n");
        assertEquals(2, map.size());
        assertEquals(new QueueInfo("a", DefaultQueue.class, String.class, UTF8StringTranscoder.class), map.get(3));
        assertEquals(new QueueInfo("b", DefaultQueue.class, Long.class, LongTranscoder.class), map.get(7));
    }

    @Test
    public void convertsVersion2FilesWithTheirQueueTypes() throws Exception {
        // In version 2 the last field indexes queueTypeMap, so "p,0,0,1" becomes a
        // DefaultPriorityQueue of String and "b,1,1,0" a DefaultQueue of Long.
        TreeMap<Integer,QueueInfo> map = convert("Version: 2\r\n" + HEAD
            + "Section: queueTypeMap\r\nEntries: 2\r\n0: com.cydalix.mq.queue.impl.DefaultQueue\r\n"
            + "1: com.cydalix.mq.queue.impl.DefaultPriorityQueue\r\n" + TYPES
            + "Section: queueInfoMap\r\nEntries: 2\r\n0: p,0,0,1\r\n5: b,1,1,0\r\n");
        assertEquals(2, map.size());
        assertEquals(new QueueInfo("p", DefaultPriorityQueue.class, String.class, UTF8StringTranscoder.class), map.get(0));
        assertEquals(new QueueInfo("b", DefaultQueue.class, Long.class, LongTranscoder.class), map.get(5));
    }

    @Test
    public void aBadOldFileFailsAndStaysAsItWas() throws Exception {
        // one queue line fewer than its Entries count
        String text = "Version: 1\r\n" + HEAD + TYPES + "Section: queueInfoMap\r\nEntries: 2\r\n3: a,0,0\r\n";
        File in = write(text);
        try {
            // The reader is called directly rather than through main and must throw
            // QueueFatalException on the short section.
            QueueInfoFileUtil.readQueueInfoMap(in);
            fail();
        } catch (QueueFatalException e) {
            // Reading the file back as UTF-8 and comparing it with the written text proves a
            // failed read did not rewrite or convert the file.
            assertEquals(text, new String(Files.readAllBytes(in.toPath()), "UTF-8"));
        }
    }
}
