/*
 * Stand-in for the Nokia Series 40 data codec (com.nokia.mid.s40.codec), which no registry serves: the browser
 * builds its messages to the phone's file picker and image scaler with it (MessageProtocolClient, FileSelectClient,
 * ImageScaler). Only the "Conv-BEB" codec they name. The bytes are a tagged format of this stand-in's own, which
 * DataDecoder reads back: per item a kind byte (DataEncoder.START, END, STRING, INTEGER, BOOLEAN), the caller's type
 * code as a byte, the name, then the value (strings as an int length and UTF-8 bytes, integers as 8 bytes, booleans
 * as one byte).
 */
package com.nokia.mid.s40.codec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class DataEncoder {

    static final String CODEC = "Conv-BEB";
    static final int START = 1;
    static final int END = 2;
    static final int STRING = 3;
    static final int INTEGER = 4;
    static final int BOOLEAN = 5;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    /** types of the structures opened and not yet ended, innermost last */
    private final Vector open = new Vector();

    public DataEncoder(String codec) throws IOException {
        if (!CODEC.equals(codec)) {
            throw new IOException("unknown codec " + codec);
        }
    }

    public void putStart(int type, String name) throws IOException {
        header(START, type, name);
        open.addElement(new Integer(type));
    }

    public void putEnd(int type, String name) throws IOException {
        if (open.isEmpty() || ((Integer) open.lastElement()).intValue() != type) {
            throw new IOException("putEnd(" + type + ", " + name + ") ends no structure of that type");
        }
        open.removeElementAt(open.size() - 1);
        header(END, type, name);
    }

    public void put(int type, String name, String value) throws IOException {
        header(STRING, type, name);
        writeString(value);
    }

    public void put(int type, String name, long value) throws IOException {
        header(INTEGER, type, name);
        out.writeLong(value);
    }

    public void put(int type, String name, boolean value) throws IOException {
        header(BOOLEAN, type, name);
        out.writeBoolean(value);
    }

    public byte[] getData() throws IOException {
        if (!open.isEmpty()) {
            throw new IOException(open.size() + " structure(s) not ended");
        }
        return bytes.toByteArray();
    }

    private void header(int kind, int type, String name) throws IOException {
        out.writeByte(kind);
        out.writeByte(type);
        writeString(name);
    }

    private void writeString(String s) throws IOException {
        byte[] utf8 = s.getBytes("UTF-8");
        out.writeInt(utf8.length);
        out.write(utf8);
    }
}
