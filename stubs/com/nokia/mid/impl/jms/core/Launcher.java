/*
 * Stand-in for the Nokia Series 40 content launcher (com.nokia.mid.impl.jms.core), which no registry serves: the
 * browser hands it a downloaded file to open in the phone's own viewer, with the path of its FileConnection URL
 * after "file:///" (BrowserScreen.viewDownloadedContent). Here the file is the one under MicroEmulator's file root
 * (org.microemu.cldc.localmsg.FileRoots): it is opened with the desktop's application for it when the JVM has one,
 * else its path is printed.
 */
package com.nokia.mid.impl.jms.core;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.microemu.cldc.localmsg.FileRoots;

public class Launcher {

    public static void handleContent(String path) throws IOException {
        File file = FileRoots.toFile("file:///" + path);
        if (!file.exists()) {
            throw new IOException("no file " + file);
        }
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file);
        } else {
            System.out.println("Launcher: open " + file.getAbsolutePath());
        }
    }
}
