package com.ibm.storage.ess.ni.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Reads and writes the fields of binary data from the storage system (event data, bitmaps, CCW
 * buffers) by position. Numbers are big-endian unless set otherwise; text fields are fixed-width
 * and end at their first NUL byte. Bits of a byte are numbered from the most significant (bit 0,
 * 0x80) down.
 */
public class NIByteArray implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_CHARSET = "ISO-8859-1";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private byte[] bytes;
    private boolean bigEndian = true;

    public NIByteArray() {
        this(new byte[0]);
    }

    public NIByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getByteArray() {
        return bytes;
    }

    public void setByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    /** The number in the bytes from first to last (both included). */
    public int getIntValueFromBytes(int first, int last) {
        return (int) number(first, last - first + 1);
    }

    private long number(int position, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            int index = bigEndian ? position + i : position + length - 1 - i;
            value = (value << 8) | (bytes[index] & 0xFF);
        }
        return value;
    }

    public int extractInt(int position) {
        return (int) number(position, 4);
    }

    public long extractLong(int position) {
        return number(position, 8);
    }

    public byte extractByte(int position) {
        return bytes[position];
    }

    /** The byte at the position as a number from 0 to 255. */
    public int getByteAsInt(int position) {
        return bytes[position] & 0xFF;
    }

    /** Whether the four-byte number at the position is not 0. */
    public boolean extractBooleanZeroFalse(int position) {
        return extractInt(position) != 0;
    }

    /** The text of the field of the given width, up to its first NUL, without surrounding blanks. */
    public String extractString(int position, int width) {
        return extractString(position, width, DEFAULT_CHARSET);
    }

    public String extractString(int position, int width, String charset) {
        int end = position;
        while (end < position + width && end < bytes.length && bytes[end] != 0) {
            end++;
        }
        try {
            return new String(bytes, position, end - position, charset).trim();
        } catch (UnsupportedEncodingException e) {
            return new String(bytes, position, end - position).trim();
        }
    }

    /** The texts of count fields of the given width, one after the other. */
    public String[] extractStringArray(int position, int width, int count) {
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) {
            texts[i] = extractString(position + i * width, width);
        }
        return texts;
    }

    /** The bytes from first to last (both included). */
    public byte[] getBytes(int first, int last) {
        byte[] part = new byte[last - first + 1];
        System.arraycopy(bytes, first, part, 0, part.length);
        return part;
    }

    /** Writes the number into the bytes of the given length at the position. */
    public void storeNumber(int position, int length, int value) {
        for (int i = 0; i < length; i++) {
            int index = bigEndian ? position + length - 1 - i : position + i;
            bytes[index] = (byte) (value >>> (8 * i));
        }
    }

    public boolean bitIsSet(int byteIndex, int bit) {
        return (bytes[byteIndex] & (0x80 >>> bit)) != 0;
    }

    public void setBit(int byteIndex, int bit) {
        bytes[byteIndex] |= (byte) (0x80 >>> bit);
    }

    /** The bytes as lower-case hex digits, two per byte. */
    public static String toHexString(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) {
            text.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return text.toString();
    }
}
