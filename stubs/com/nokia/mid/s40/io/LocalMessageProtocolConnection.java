/*
 * Stand-in for the Nokia Series 40 local message protocol connection (com.nokia.mid.s40.io), which no registry
 * serves: what Connector.open("localmsg://<server>") gives, a link to one of the phone's local services
 * (MessageProtocolClient). Under MicroEmulator the class behind it is org.microemu.cldc.localmsg.Connection.
 */
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface LocalMessageProtocolConnection extends Connection {

    /** Sends one whole message to the server. */
    void send(byte[] data, int offset, int length) throws IOException;

    /** A message holder for receive(); data may be null. */
    LocalMessageProtocolMessage newMessage(byte[] data);

    /** Waits for the server's next message and puts it in message; IOException once the connection is closed. */
    void receive(LocalMessageProtocolMessage message) throws IOException;
}
