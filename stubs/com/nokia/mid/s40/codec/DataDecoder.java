/*
 * Stand-in for the Nokia Series 40 data codec (com.nokia.mid.s40.codec), which no registry serves: reads back
 * what DataEncoder writes (see there for the format), one item per call in the order they were put. A call whose
 * kind or type code does not match the next item, or past the end, throws IOException and consumes nothing.
 */
package com.nokia.mid.s40.codec;

import java.io.IOException;

public class DataDecoder {

    private static final String[] KINDS = { "?", "start", "end", "string", "integer", "boolean" };

    private final byte[] data;
    private final int end;
    private int pos;

    public DataDecoder(String codec, byte[] data, int offset, int length) throws IOException {
        if (!DataEncoder.CODEC.equals(codec)) {
            throw new IOException("unknown codec " + codec);
        }
        this.data = data;
        this.pos = offset;
        this.end = offset + length;
    }

    public void getStart(int type) throws IOException {
        pos = next(DataEncoder.START, type);
    }

    public void getEnd(int type) throws IOException {
        pos = next(DataEncoder.END, type);
    }

    public String getString(int type) throws IOException {
        int at = next(DataEncoder.STRING, type);
        String value = string(at);
        pos = at + 4 + readInt(at);
        return value;
    }

    public long getInteger(int type) throws IOException {
        int at = next(DataEncoder.INTEGER, type);
        need(at, 8);
        long value = ((long) readInt(at) << 32) | (readInt(at + 4) & 0xFFFFFFFFL);
        pos = at + 8;
        return value;
    }

    public boolean getBoolean() throws IOException {
        int at = next(DataEncoder.BOOLEAN, -1);
        need(at, 1);
        pos = at + 1;
        return data[at] != 0;
    }

    /** Checks the item at pos (type -1: any type) and gives where its value starts, after the name. */
    private int next(int kind, int type) throws IOException {
        need(pos, 2);
        int k = data[pos];
        int t = data[pos + 1] & 0xFF;
        if (k != kind || (type != -1 && t != type)) {
            throw new IOException("expected " + KINDS[kind] + (type != -1 ? " of type " + type : "") + ", found "
                    + (k > 0 && k < KINDS.length ? KINDS[k] : "kind " + k) + " of type " + t);
        }
        int nameLength = readInt(pos + 2);
        need(pos + 6, nameLength);
        return pos + 6 + nameLength;
    }

    private String string(int at) throws IOException {
        int length = readInt(at);
        need(at + 4, length);
        return new String(data, at + 4, length, "UTF-8");
    }

    private int readInt(int at) throws IOException {
        need(at, 4);
        return ((data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16) | ((data[at + 2] & 0xFF) << 8)
                | (data[at + 3] & 0xFF);
    }

    private void need(int at, int count) throws IOException {
        if (count < 0 || at + count > end) {
            throw new IOException("message ends early");
        }
    }
}
