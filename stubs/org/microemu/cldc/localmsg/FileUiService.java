/*
 * Part of the "localmsg" stand-in (see Connection): localmsg://nokia.file-ui, the phone's file picker. To the event
 * "FileSelect" (FileSelectClient) it answers with the file picked, or status "Cancelled" and no file.
 * The file is picked, in this order:
 *  - by the system property nokia.file-ui.select, when set (for tests, or a user under Xvfb): a desktop path, or a
 *    path relative to MicroEmulator's file root (c/photos/cat.jpg); a file that does not exist cancels;
 *  - else, when the JVM has a display, in a Swing file chooser kept inside MicroEmulator's file root (FileRoots);
 *  - else it is cancelled.
 * The reply's file struct carries what FileSelectClient reads and BrowserPage.addItem takes: the MIME type, the
 * file's name, its phone path (FileRoots), a boolean (DRM protection: never here) and its size.
 */
package org.microemu.cldc.localmsg;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

class FileUiService extends Service {

    FileUiService(LocalConnection connection) {
        super(connection, "nokia.file-ui");
    }

    void handleEvent(String name, DataDecoder event) throws IOException {
        if (!"FileSelect".equals(name)) {
            throw new IOException("unknown event " + name);
        }
        long transId = event.getInteger(5);
        event.getString(10); // memory: "All" is all the browser asks for
        event.getString(10); // media_type: likewise "All"
        event.getBoolean(); // multiple_selection: the browser asks for one file
        String startingUrl = event.getString(11);
        event.getEnd(14);

        File file = pick(startingUrl);
        String path = file != null ? FileRoots.toPhonePath(file) : null;
        if (file != null && path == null) {
            System.err.println(getName() + ": " + file + " is outside MicroEmulator's file root " + FileRoots.root());
        }

        DataEncoder reply = new DataEncoder(CODEC);
        reply.putStart(14, "event");
        reply.put(13, "name", "FileSelect");
        reply.put(5, "trans_id", transId);
        reply.put(10, "status", path != null ? "OK" : "Cancelled");
        reply.putStart(16, "files");
        if (path != null) {
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            reply.putStart(14, "file");
            reply.put(10, "mime_type", mime != null ? mime : "application/octet-stream");
            reply.put(11, "name", file.getName());
            reply.put(11, "path", path);
            reply.put(0, "protected", false);
            reply.put(7, "size", file.length());
            reply.putEnd(14, "file");
        }
        reply.putEnd(16, "files");
        reply.putEnd(14, "event");
        reply(reply);
    }

    private File pick(String startingUrl) throws IOException {
        String selected = System.getProperty("nokia.file-ui.select");
        if (selected != null) {
            File file = new File(selected);
            if (!file.isAbsolute()) {
                file = FileRoots.toFile(selected);
            }
            return file.isFile() ? file : null;
        }
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        final File root = FileRoots.root().getCanonicalFile();
        File start = startingUrl.length() > 0 ? FileRoots.toFile(startingUrl) : root;
        final File startDir = start.isDirectory() ? start : root;
        final File[] chosen = new File[1];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JFileChooser chooser = new JFileChooser(startDir, new RootedView(root));
                    chooser.setDialogTitle("Select a file");
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        chosen[0] = chooser.getSelectedFile();
                    }
                }
            });
        } catch (Exception e) {
            throw new IOException("file chooser failed: " + e);
        }
        return chosen[0];
    }

    /** The desktop's file system seen from the root only: the chooser cannot go above it. */
    private static class RootedView extends FileSystemView {

        private final File root;
        private final FileSystemView desktop = FileSystemView.getFileSystemView();

        RootedView(File root) {
            this.root = root;
        }

        public File createNewFolder(File containingDir) throws IOException {
            return desktop.createNewFolder(containingDir);
        }

        public File[] getRoots() {
            return new File[] { root };
        }

        public File getDefaultDirectory() {
            return root;
        }

        public File getHomeDirectory() {
            return root;
        }

        public boolean isRoot(File f) {
            return root.equals(f);
        }

        public File getParentDirectory(File dir) {
            return dir == null || root.equals(dir) ? null : super.getParentDirectory(dir);
        }
    }
}
