/*
 * The "localmsg" scheme for MicroEmulator, standing in for the Nokia Series 40 local message protocol, which no
 * registry serves. MicroEmulator's Connector finds a scheme's class as org.microemu.cldc.<scheme>.Connection (from
 * its own class path), makes one and calls open(name) (ClosedConnection). Each open gives a new LocalConnection to
 * the service the name asks for: localmsg://nokia.file-ui or localmsg://nokia.image-processing.
 * MicroEmulator may load the MIDlet's classes, and copies of those it takes from the class path, in a class loader
 * of the MIDlet's own: the LocalConnection is made in the MIDlet's class loader, so that it is the MIDlet's
 * com.nokia.mid.s40.io.LocalMessageProtocolConnection that it implements.
 */
package org.microemu.cldc.localmsg;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        String server = name.substring(name.indexOf("://") + 3);
        if (server.indexOf(';') != -1) {
            server = server.substring(0, server.indexOf(';'));
        }
        if (!"nokia.file-ui".equals(server) && !"nokia.image-processing".equals(server)) {
            throw new ConnectionNotFoundException("no local message server " + server);
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        ClassLoader loader = midlet != null ? midlet.getClass().getClassLoader() : Connection.class.getClassLoader();
        try {
            Class connection = Class.forName("org.microemu.cldc.localmsg.LocalConnection", true, loader);
            return (javax.microedition.io.Connection) connection.getConstructor(new Class[] { String.class })
                    .newInstance(new Object[] { server });
        } catch (InvocationTargetException e) {
            throw new IOException("cannot open " + name + ": " + e.getCause());
        } catch (Exception e) {
            throw new IOException("cannot open " + name + ": " + e);
        }
    }
}
