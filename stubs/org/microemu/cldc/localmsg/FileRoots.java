/*
 * Part of the phone stand-ins (localmsg services, Launcher): where MicroEmulator's FileConnection (microemu-jsr-75)
 * keeps its files on the desktop, and the phone's paths of them. The root is MicroEmulator's: the folder named by the
 * system property microemu.fsRoot (set it to the fsRoot of its FileSystem extension, when one is configured), else
 * its default ~/.microemulator/filesystem, whose sub-folders are the roots file:///c/, file:///e/ and so on.
 * A phone path is the part after file:/// with '\' between the names: c\photos\cat.jpg for file:///c/photos/cat.jpg.
 */
package org.microemu.cldc.localmsg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class FileRoots {

    public static File root() {
        String configured = System.getProperty("microemu.fsRoot");
        if (configured != null) {
            return new File(configured);
        }
        // MicroEmulator's default, made as MicroEmulator makes it when it is not there yet
        File root = new File(System.getProperty("user.home"), ".microemulator" + File.separator + "filesystem");
        if (!root.exists()) {
            new File(root, "c").mkdirs();
            new File(root, "e").mkdirs();
        }
        return root;
    }

    /** The desktop file of a phone path, of a file:/// URL, or of a path relative to the root with '/'. */
    public static File toFile(String path) throws IOException {
        if (path.startsWith("file://")) {
            path = unescape(path.substring("file://".length()));
        }
        path = path.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new File(root(), path);
    }

    /** The phone path of a desktop file, or null when it is not under the root. */
    public static String toPhonePath(File file) throws IOException {
        String root = root().getCanonicalPath() + File.separator;
        String path = file.getCanonicalPath();
        if (!path.startsWith(root)) {
            return null;
        }
        return path.substring(root.length()).replace(File.separatorChar, '\\');
    }

    /** %XX escapes of a URL's path, as UTF-8. */
    private static String unescape(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            int escape = s.indexOf('%', i);
            if (escape == -1 || escape + 2 >= s.length()) {
                escape = s.length();
            }
            byte[] utf8 = s.substring(i, escape).getBytes("UTF-8");
            bytes.write(utf8, 0, utf8.length);
            if (escape < s.length()) {
                bytes.write(Integer.parseInt(s.substring(escape + 1, escape + 3), 16));
                escape += 3;
            }
            i = escape;
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }
}
