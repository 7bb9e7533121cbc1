/*
 * Stand-in for the Nokia Series 40 local message (com.nokia.mid.s40.io), which no registry serves: one message
 * received over a LocalMessageProtocolConnection (MessageProtocolClient reads it with getData()).
 */
package com.nokia.mid.s40.io;

public class LocalMessageProtocolMessage {

    private byte[] data;

    public LocalMessageProtocolMessage(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
