/*
 * Stores a RunInfo as a small text file of "Key: value" lines ended by CRLF, and parses it back.
 * writeRunInfo emits Version, a UTC Created stamp, and then both byte lengths. readRunInfo accepts
 * the lines in any order, validates the version as soon as it sees it, and ignores Created. It
 * raises QueueFatalException for a malformed line, an unparsable number or an unknown key. The
 * RunInfo it returns can be passed to RunInfo.checkCompatability.
 */
package com.cydalix.mq.queue.impl;

import com.cydalix.mq.queue.QueueFatalException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunInfoFileUtil {
    private static final Logger logger = LoggerFactory.getLogger(RunInfoFileUtil.class);
    
    private static final String KEY_VERSION = "Version";
    private static final String KEY_CREATED = "Created";
    private static final String KEY_QUEUE_ID_BYTE_LENGTH = "QueueIdByteLength";
    private static final String KEY_ITEM_ID_BYTE_LENGTH = "ItemIdByteLength";
    private static final int VERSION = 1;
    /**
     * BufferedReader.readLine accepts CRLF, LF or CR, so reading does not depend on this
     * terminator.
     */
    private static final String NEWLINE = "\r\n";
    
    static public void writeRunInfo(File file, RunInfo runInfo) throws QueueFatalException, IOException {
        // write out the file
        logger.info("Writing RunInfo to " + file);
        // FileWriter truncates an existing file and writes in the platform default charset.
        FileWriter fw = new FileWriter(file);  
        BufferedWriter out = new BufferedWriter(fw);
        
        // setup the date/time stamp
        DateTime dt = new DateTime().toDateTime(DateTimeZone.UTC);
        
        try {
            // write out the version
            out.write(KEY_VERSION + ": " + VERSION + NEWLINE);
            // write out the created date
            out.write(KEY_CREATED + ": " + dt.toString() + NEWLINE);
            // write out the queueid byte length
            out.write(KEY_QUEUE_ID_BYTE_LENGTH + ": " + runInfo.getQueueIdByteLength() + NEWLINE);
            // write out the itemid byte length
            out.write(KEY_ITEM_ID_BYTE_LENGTH + ": " + runInfo.getItemIdByteLength() + NEWLINE);
        
            out.flush();
        } finally {
            // Closing the BufferedWriter also closes the underlying FileWriter, even when a write
            // throws.
            out.close();
        }
    }
     
    static public RunInfo readRunInfo(File file) throws QueueFatalException, IOException {
        // read in the file
        logger.info("Reading RunInfo from " + file);
        FileReader fr = new FileReader(file);
        BufferedReader in = new BufferedReader(fr);
        
        // A byte length whose key is absent from the file stays 0. When a key repeats, the last
        // value read wins.
        RunInfo runInfo = new RunInfo();
        
        // accumulate each line
        String line;
        // Line numbers are 1-based and appear only in error messages.
        int lineNum = 1;
        // Only a Version line updates and checks this value.
        int version = 0;
        try {
            line = in.readLine();
            while (line != null) {
                // split the line into a key and a value
                String[] s = line.split(": ");
                // "QueueIdByteLength: 2" splits into two parts. An empty line, or "Key: " with
                // nothing after it, gives one part because trailing empty strings are dropped. A
                // value that itself contains ": " gives three parts. Each of these cases is
                // rejected.
                if (s == null || s.length != 2) {
                    throw new QueueFatalException("Unable to split line '" + line
                        + "' into 2 strings delimited by an ': ' string @ lineNum=" + lineNum);
                }
            
                // check what key this is
                if (s[0].equals(KEY_VERSION)) {
                    try {
                        version = Integer.parseInt(s[1]);
                    } catch (NumberFormatException e) {
                        throw new QueueFatalException("Unable to parse version '" + s[1] + "' @ lineNum=" + lineNum, e);
                    }
                
                    // immediately check to see that the version is supported
                    if (version != VERSION) {
                        // The check runs immediately, so keys that follow a Version line from
                        // another format are not parsed.
                        throw new QueueFatalException("Version " + version + " in run info file not supported @ lineNum=" + lineNum);
                    }
                } else if (s[0].equals(KEY_CREATED)) {
                    // we don't do anything with the created date/time
                } else if (s[0].equals(KEY_QUEUE_ID_BYTE_LENGTH)) {
                    try {
                        int value = Integer.parseInt(s[1]);
                        runInfo.setQueueIdByteLength(value);
                    } catch (NumberFormatException e) {
                        throw new QueueFatalException("Unable to parse QueueIdByteLength value '" + s[1] + "' @ lineNum=" + lineNum, e);
                    }
                } else if (s[0].equals(KEY_ITEM_ID_BYTE_LENGTH)) {
                    try {
                        int value = Integer.parseInt(s[1]);
                        runInfo.setItemIdByteLength(value);
                    } catch (NumberFormatException e) {
                        throw new QueueFatalException("Unable to parse ItemIdByteLength value '" + s[1] + "' @ lineNum=" + lineNum, e);
                    }
                } else {
                    throw new QueueFatalException("Unsupported key '" + s[0] + "' found in run file");
                }
            
                // read in the next line for the next pass
                line = in.readLine();
                lineNum++;
            }
        } finally {
            // Closing the BufferedReader also closes the FileReader, including when a
            // QueueFatalException escapes the loop.
            in.close();
        }
        return runInfo;
    }
}
