/*
 * Holds the description of one queue: its name, the classes for the queue, its elements and its
 * transcoder, plus an optional map of string properties, all set once in a constructor. Instances
 * are built either from Class objects or, through Jackson, from class names that are resolved when
 * the object is created. The shorter constructors chain down to the five-argument one and fill in
 * defaults. Equality and hashing look at the name and the three classes only, so two infos that
 * differ just in their properties count as the same entry in a map or set.
 */
package com.cydalix.mq.queue.impl;

import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class QueueInfo {
    private final String queueName;
    private final Class queueType;
    private final Class elementType;
    private final Class transcoderType;
    private final Map<String, String> properties;

    /**
     * Defaults the queue class to DefaultQueue and leaves the properties null.
     */
    public QueueInfo(String queueName, Class elementType, Class transcoderType) {
        this(queueName, DefaultQueue.class, elementType, transcoderType);
    }

    public QueueInfo(String queueName, Class queueType, Class elementType, Class transcoderType) {
        this(queueName, queueType, elementType, transcoderType, null);
    }

    /**
     * Keeps the given map reference as it is; null is allowed, and toString then leaves the
     * properties out.
     */
    public QueueInfo(String queueName, Class queueType, Class elementType, Class transcoderType, Map<String, String> properties) {
        this.queueName = queueName;
        this.queueType = queueType;
        this.elementType = elementType;
        this.transcoderType = transcoderType;
        this.properties = properties;
    }

    /**
     * Each type arrives as a fully qualified class name and is loaded with Class.forName, so an
     * unknown or null name makes the whole construction fail instead of producing a partly filled
     * info.
     */
    @JsonCreator
    public QueueInfo(@JsonProperty("queueName") String queueName,
                     @JsonProperty("queueType") String queueType,
                     @JsonProperty("elementType") String elementType,
                     @JsonProperty("transcoderType") String transcoderType,
                     @JsonProperty("properties") Map<String, String> properties) throws Exception {
        this.queueName = queueName;
        this.queueType = Class.forName(queueType);
        this.elementType = Class.forName(elementType);
        this.transcoderType = Class.forName(transcoderType);
        this.properties = properties;
    }

    public String getQueueName() {
        return queueName;
    }

    public Class getQueueType() {
        return queueType;
    }

    public Class getElementType() {
        return elementType;
    }

    public Class getTranscoderType() {
        return transcoderType;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object otherObject){
        if (this == otherObject) return true;

        if (!(otherObject instanceof QueueInfo)) {
            return false;
        }

        QueueInfo other = (QueueInfo)otherObject;

        // name and all types need to be the same; properties are not compared
        if (!queueName.equals(other.queueName)) {
            return false;
        }
        // Class objects compare by identity, so the same class name loaded by two class loaders
        // does not match.
        if (!queueType.equals(other.queueType)) {
            return false;
        }
        if (!elementType.equals(other.elementType)) {
            return false;
        }
        if (!transcoderType.equals(other.transcoderType)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // the same fields as equals, so properties are left out here too
        return Objects.hash(queueName, queueType, elementType, transcoderType);
    }

    @Override
    public String toString() {
        StringBuilder o = new StringBuilder();
        o.append("QueueInfo [name=");
        o.append(queueName);
        o.append(", queueType=");
        // getCanonicalName gives null for local or anonymous classes, and the builder then appends
        // the text null.
        o.append(queueType.getCanonicalName());
        o.append(", elementType=");
        o.append(elementType.getCanonicalName());
        o.append(", transcoderType=");
        o.append(transcoderType.getCanonicalName());
        if (properties != null) {
            o.append(", properties=");
            o.append(properties);
        }
        o.append("]");
        return o.toString();
    }
}
