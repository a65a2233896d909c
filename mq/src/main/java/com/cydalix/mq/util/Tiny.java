/*
 * Holds an unsigned 0 to 255 value in one signed byte, so comparing the stored bytes orders values
 * the same way as their int forms.
 */
package com.cydalix.mq.util;

import java.io.Serializable;

// An unsigned value from 0 to 255 stored in a single byte, offset by -128
public class Tiny implements Serializable, Comparable<Tiny> {
    public static int MIN_VALUE = 0;
    public static int MAX_VALUE = 255;

    // The byte we are interested in
    private byte tiny;

    public Tiny(int t) {
        if (t < MIN_VALUE || t > MAX_VALUE) {
            throw new IllegalArgumentException("Tiny must be between 0 and 255");
        }
        // For example 0 is stored as -128, 200 as 72 and 255 as 127.
        tiny = (byte) (t - 128);
    }

    /**
     * Takes the byte as already offset, with no range check, so every byte value is accepted.
     */
    public Tiny(byte b) {
        tiny = b;
    }

    public byte byteValue() {
        return tiny;
    }

    public int intValue() {
        return tiny + 128;
    }

    @Override
    public String toString() {
        return Integer.toString(intValue());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Tiny) {
            return ((Tiny) o).byteValue() == this.byteValue();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return tiny;
    }

    @Override
    public int compareTo(Tiny t) {
        // The difference of two bytes lies between -255 and 255, so it cannot overflow.
        return this.tiny - t.byteValue();
    }

}
