/*
 * Part of the "localmsg" stand-in (see Connection): one of the phone's local services, run on its own thread for
 * one connection. It answers the protocol handshake every client starts with (event "Common", message
 * "ProtocolVersion"; MessageProtocolClient) and hands every other event to its subclass, in the Conv-BEB messages of
 * com.nokia.mid.s40.codec.
 */
package org.microemu.cldc.localmsg;

import java.io.IOException;
import java.util.Vector;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

abstract class Service extends Thread {

    static final String CODEC = "Conv-BEB";
    static final String VERSION = "1.0";

    private final LocalConnection connection;
    private final Vector requests = new Vector();
    private boolean stopped;

    Service(LocalConnection connection, String name) {
        super("localmsg://" + name);
        this.connection = connection;
        setDaemon(true);
    }

    /** Handles one event after its name (the event's struct is open, the name read). */
    abstract void handleEvent(String name, DataDecoder event) throws IOException;

    synchronized void post(byte[] request) {
        requests.addElement(request);
        notifyAll();
    }

    synchronized void shutdown() {
        stopped = true;
        notifyAll();
    }

    synchronized boolean isStopped() {
        return stopped;
    }

    public void run() {
        while (true) {
            byte[] request;
            synchronized (this) {
                while (requests.isEmpty() && !stopped) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (stopped) {
                    return;
                }
                request = (byte[]) requests.elementAt(0);
                requests.removeElementAt(0);
            }
            try {
                DataDecoder event = new DataDecoder(CODEC, request, 0, request.length);
                event.getStart(14);
                String name = event.getString(13);
                if ("Common".equals(name)) {
                    handleCommon(event);
                } else {
                    handleEvent(name, event);
                }
            } catch (IOException e) {
                System.err.println(getName() + ": message not understood: " + e.getMessage());
            }
        }
    }

    private void handleCommon(DataDecoder event) throws IOException {
        event.getStart(14);
        String message = event.getString(13);
        if (!"ProtocolVersion".equals(message)) {
            throw new IOException("unknown Common message " + message);
        }
        String versions = event.getString(10);
        event.getEnd(14);
        event.getEnd(14);
        DataEncoder reply = new DataEncoder(CODEC);
        reply.putStart(14, "event");
        reply.put(13, "name", "Common");
        reply.putStart(14, "message");
        if (("," + versions.replace(' ', ',') + ",").indexOf("," + VERSION + ",") != -1) {
            reply.put(13, "name", "ProtocolVersion");
            reply.put(10, "version", VERSION);
        } else {
            reply.put(13, "name", "Error");
            reply.put(10, "text", "protocol version " + versions + " not supported, only " + VERSION);
        }
        reply.putEnd(14, "message");
        reply.putEnd(14, "event");
        reply(reply);
    }

    void reply(DataEncoder message) throws IOException {
        connection.deliver(message.getData());
    }
}
