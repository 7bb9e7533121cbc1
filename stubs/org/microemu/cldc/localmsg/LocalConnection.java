/*
 * Part of the "localmsg" stand-in (see Connection): one open connection of the Nokia Series 40 local message
 * protocol, which no registry serves, to a service run on the desktop: nokia.file-ui (FileUiService) or
 * nokia.image-processing (ImageProcessingService).
 */
package org.microemu.cldc.localmsg;

import java.io.IOException;
import java.util.Vector;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

public class LocalConnection implements LocalMessageProtocolConnection {

    /** the service's messages the MIDlet has not received yet */
    private final Vector inbox = new Vector();
    private final Service service;
    private boolean closed;

    /** server: "nokia.file-ui" or "nokia.image-processing" (Connection.open has checked it) */
    public LocalConnection(String server) {
        if ("nokia.file-ui".equals(server)) {
            service = new FileUiService(this);
        } else {
            service = new ImageProcessingService(this);
        }
        service.start();
    }

    public void send(byte[] data, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        byte[] message = new byte[length];
        System.arraycopy(data, offset, message, 0, length);
        service.post(message);
    }

    public LocalMessageProtocolMessage newMessage(byte[] data) {
        return new LocalMessageProtocolMessage(data);
    }

    public void receive(LocalMessageProtocolMessage message) throws IOException {
        synchronized (inbox) {
            while (inbox.isEmpty() && !closed) {
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            if (closed) {
                throw new IOException("connection closed");
            }
            message.setData((byte[]) inbox.elementAt(0));
            inbox.removeElementAt(0);
        }
    }

    public void close() throws IOException {
        synchronized (inbox) {
            closed = true;
            inbox.notifyAll();
        }
        service.shutdown();
    }

    /** A message from the service to the MIDlet; dropped once the connection is closed. */
    void deliver(byte[] message) {
        synchronized (inbox) {
            if (!closed) {
                inbox.addElement(message);
                inbox.notifyAll();
            }
        }
    }
}
