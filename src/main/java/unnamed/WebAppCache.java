/*
 * Keeps per-application data on the device's private file system under basePath/webapps/<key>/,
 * where the key is taken from a URL by extractKey. Each key directory holds a text file named by
 * hashFileName, numbered entry files named by 12-digit uppercase hex, and a matching
 * "contentType_" file holding a 4-byte int for each entry. Most instance methods are synchronized
 * on the single instance from getInstance. Every path built from a key is checked by isWithinBase
 * first. The private file helpers catch their exceptions and return null, false or 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class WebAppCache {

    /**
     * The private directory URL with "webapps/" appended; every cache path starts with it.
     */
    private String basePath;
    private static WebAppCache instance = null;
    /**
     * Name of the per-key text file. listEntries skips it, so it is never reported as an entry.
     */
    private String hashFileName = "hashCode.txt";

    public static final WebAppCache getInstance() {
        // The second null check inside the lock stops a thread that waited for the lock from
        // creating a second instance.
        if (instance == null) {
            // Lock on the class object, looked up once by name
            Class lock;
            // The lock is the WebAppCache Class object, found by name once and then reused from
            // classCache.
            if (classCache == null) {
                lock = classForName("unnamed.WebAppCache");
                classCache = lock;
            } else {
                lock = classCache;
            }
            synchronized (lock) {
                if (instance == null) {
                    instance = new WebAppCache();
                }
            }
        }

        return instance;
    }

    private WebAppCache() {
        // The property must not be null, or endsWith throws a NullPointerException. A base ending
        // in "private/" gets "webapps/", and one ending in "private" gets "/webapps/".
        this.basePath = System.getProperty("fileconn.dir.private");
        this.basePath = this.basePath.endsWith("/") ? this.basePath + "webapps/" : this.basePath + "/webapps/";
    }

    /**
     * Returns the key directory's text file decoded with the platform default charset. It returns
     * null when the URL has no key, or when the file is missing, unreadable or empty.
     */
    public final synchronized String loadText(String stringUrl) {
        String url = null;

        byte[] input = null;
        if ((url = this.extractKey(stringUrl)) != null
                && (input = this.readFile(this.basePath + url + "/", this.hashFileName, null)) != null) {
            url = new String(input);
        } else {
            url = null;
        }

        return url;
    }

    public final synchronized String extractKey(String stringUrl) {
        String key = null;

        // The key is the part between "webapps/" and the last slash
        int iStart = stringUrl.indexOf("webapps/");
        // For example "x/webapps/client/app/page" gives the key "client/app". If the last slash
        // directly follows "webapps/", the key is empty and points at the base directory.
        int iEnd = stringUrl.lastIndexOf('/');

        // Only urls containing "client" yield a key
        int clientpos = stringUrl.indexOf("client");
        // "client" may appear anywhere in the URL, not only inside the key.
        if (iStart != -1 && iEnd >= iStart + "webapps/".length() && clientpos != -1) {
            key = stringUrl.substring(iStart + "webapps/".length(), iEnd);
            if (!isWithinBase(key)) {
                key = null;
            }
        }

        return key;
    }

    /**
     * Splits the lowercased key on '/' and rejects a ".." segment, its percent-encoded spellings,
     * and any backslash. For example "a/../b" fails at its second segment.
     */
    private static boolean isWithinBase(String key) {
        String k = key.toLowerCase();
        int start = 0;
        // The loop uses <= so that an empty final segment after a trailing slash is also checked.
        // It ends because start then passes the length.
        while (start <= k.length()) {
            int end = k.indexOf('/', start);
            if (end == -1) {
                end = k.length();
            }
            String seg = k.substring(start, end);
            if (seg.equals("..") || seg.equals(".%2e") || seg.equals("%2e.") || seg.equals("%2e%2e")
                    || seg.indexOf('\\') != -1) {
                return false;
            }
            start = end + 1;
        }
        return true;
    }

    /**
     * The base directory is made before the key directory, because ensureDirectory creates only
     * the one path it is given. The text is written with getBytes in the platform default charset.
     */
    public final synchronized void saveText(String stringUrl, String text) {
        String key = null;

        if ((key = this.extractKey(stringUrl)) != null) {
            if (ensureDirectory(this.basePath)) {
                // ensure folder and write
                String path = this.basePath + key + "/";
                if (ensureDirectory(path)) {
                    writeFile(path + this.hashFileName, text.getBytes());
                }
            }
        }
    }

    public final synchronized void overwriteText(String stringUrl, String text) {
        String key = null;

        if ((key = this.extractKey(stringUrl)) != null) {
            // This deletes the whole key directory, entries included, before rewriting the text
            // file. A key equal to "All" clears the entire base directory.
            removeKey(key);
            saveText(stringUrl, text);
        }
    }

    /**
     * Unlike the other methods, this one takes a key directly rather than a URL. For example, i =
     * 255 writes "0000000000FF" and "contentType_0000000000FF". It returns true only if both files
     * are written; if the second write fails, the data file is left in place.
     */
    public final synchronized boolean saveEntry(String key, long i, int contentType, byte[] data) {
        boolean res = false;

        if (this.basePath != null && key != null && isWithinBase(key)) {
            // Ensure the directory is there
            String path = this.basePath + key + "/";
            if (ensureDirectory(path)) {
                // Create the file
                String file = formatKey(i);
                if (res = writeFile(path + file, data)) {
                    // Write the associated contentType
                    byte[] typeBytes = new byte[4];
                    // The 4 bytes are read back by ByteCodec.readInt in getContentType.
                    ByteCodec.writeInt(contentType, typeBytes, 0);

                    res = writeFile(path + "contentType_" + file, typeBytes);
                }
            }
        }

        return res;
    }

    /**
     * The key parameter is a URL and is replaced by its extracted key. Entries are added in the
     * order fc.list returns them.
     */
    public final synchronized void listEntries(Vector list, String key, boolean decimal) {
        FileConnection fc = null;

        if ((key = this.extractKey(key)) != null) {
            try {
                fc = (FileConnection) Connector.open(this.basePath + key, Connector.READ_WRITE);
                if (fc.exists() && fc.isDirectory()) {
                    // Copy the files element wise to a vector
                    Enumeration files = fc.list();
                    while (files.hasMoreElements()) {
                        String file = (String) files.nextElement();
                        if (!file.equals(this.hashFileName) && !file.startsWith("contentType_")) {
                            if (decimal) {
                                // Decimal mode turns a hex name such as "0000000000FF" into "255".
                                // A name that does not parse throws, which ends the listing and
                                // keeps the names already added.
                                long longValue = Long.parseLong(file, 16);
                                file = Long.toString(longValue);
                            }
                            list.addElement(file);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (fc != null) {
                        fc.close();
                    }
                } catch (Exception ep) {
                }
            }
        }
    }

    /**
     * Two entries give "#0000000000FF #000000000100 ", with a trailing space; no entries give "".
     */
    public final synchronized String describeEntries(String stringUrl) {
        String buf = "";
        Vector v = new Vector();
        this.listEntries(v, stringUrl, false);
        int size = v.size();
        for (int i = 0; i < size; ++i) {
            buf += "#" + v.elementAt(i) + " ";
        }

        return buf;
    }

    public final synchronized byte[] loadEntry(long i, String key, BrowserPage caller) {
        byte[] data = null;

        // The caller is passed through so that readFile can check the entry size against its
        // memory limit before allocating.
        if ((key = this.extractKey(key)) != null) {
            // Create the file
            String file = formatKey(i);
            data = this.readFile(this.basePath + key + "/", file, caller);
        }

        return data;
    }

    public final synchronized int getContentType(long i, String key) {
        byte[] typeBytes = null;
        // The result stays 0 when the URL has no key, or when the type file is missing or empty.
        int contentType = 0;

        if ((key = this.extractKey(key)) != null) {
            typeBytes = this.readFile(this.basePath + key + "/", "contentType_" + formatKey(i), null);
            if (typeBytes != null) {
                contentType = ByteCodec.readInt(typeBytes, 0);
            }
        }

        return contentType;
    }

    private byte[] readFile(String path, String file, BrowserPage caller) {
        byte[] data = null;
        FileConnection fc = null;
        DataInputStream reader = null;
        long size = 0;
        try {
            // Open the file connection
            fc = (FileConnection) Connector.open(path + file, Connector.READ_WRITE);
            // A missing, unreadable or zero-length file yields null. So does any exception in the
            // try, including one thrown from checkMemoryLimit.
            if (fc.exists() && fc.canRead() && (size = fc.fileSize()) > 0) {
                if (caller != null) {
                    caller.checkMemoryLimit((int) size);
                }
                // The long size is cast to int both for the memory check and for the buffer.
                data = new byte[(int) size];

                // Create the stream reader and read the file content into the buffer
                reader = fc.openDataInputStream();
                reader.readFully(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
            }
        }

        return data;
    }

    /**
     * The key must not be null. "All" selects the whole base directory and skips the isWithinBase
     * check.
     */
    public final synchronized void removeKey(String key) {
        String rmpath = "";
        if (key.equals("All")) {
            rmpath = this.basePath;
        } else {
            if (!isWithinBase(key)) {
                return;
            }
            rmpath = this.basePath + key;
        }

        // clear the entire directory
        this.deleteRecursive(rmpath);

        return;
    }

    /**
     * Deletes every child first, recursing into subdirectories, then deletes the directory itself,
     * since a directory must be empty before it can be deleted. An exception is printed and ends
     * the deletion at that point.
     */
    private void deleteRecursive(String path) {
        FileConnection fc = null, connection = null;
        try {
            fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            if (fc.exists()) {
                // Delete the files, descending into subdirectories
                Enumeration files = fc.list();
                while (files.hasMoreElements()) {
                    String filename = (String) files.nextElement();
                    connection = (FileConnection) Connector.open(fc.getURL() + filename, Connector.READ_WRITE);
                    if (connection.isDirectory()) {
                        // The child connection is closed before recursing, so the recursive call
                        // can open the same path.
                        connection.close();
                        this.deleteRecursive(fc.getURL() + filename);
                    } else {
                        connection.delete();
                        connection.close();
                    }
                }
                fc.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fc != null) {
                    fc.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean writeFile(String file, byte[] data) {
        boolean res = false;
        DataOutputStream writer = null;
        FileConnection fc = null;
        try {
            // Open the file connection
            fc = (FileConnection) Connector.open(file, Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.create();
            }

            if (fc.canWrite()) {
                // Truncating first stops a shorter new content from leaving old bytes at the end
                // of the file.
                fc.truncate(0);
                writer = fc.openDataOutputStream();
                writer.write(data, 0, data.length);
                // The result is set before the streams are closed in finally, and errors while
                // closing are ignored.
                res = true;
            }
        } catch (Exception e) {
            res = false;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
            }
        }

        return res;
    }

    /**
     * Returns true when the path already exists or mkdir succeeds, and false on any exception.
     */
    private boolean ensureDirectory(String path) {
        boolean res = true;
        FileConnection fc = null;
        try {
            // Open the file connection
            fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.mkdir();
            }
        } catch (Exception e) {
            res = false;
        } finally {
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
            }
        }

        return res;
    }

    /**
     * The number is written as uppercase hex padded with leading zeros to 12 characters; for
     * example 255 becomes "0000000000FF". Longer values are left unpadded.
     */
    private String formatKey(long l) {
        String res = Long.toString(l, 16);

        // append 0's to the front make each key 12 digits
        int pos = 0;
        String toadd = "";
        if (res != null) {
            res = res.toUpperCase();
            if ((pos = res.length()) < 12) {
                for (int i = 0; i < 12 - pos; i++) {
                    toadd += "0";
                }
                res = toadd + res;
            }
        }

        return res;
    }

    /**
     * Sums the sizes of all files under the base directory, subdirectories included. It returns 0
     * if the directory is missing or an error occurs. Unlike most other instance methods, it is
     * not synchronized.
     */
    public final long getCacheSize() {
        // Calculate the cache size
        String path = this.basePath;

        FileConnection fc = null;
        long cachesize = 0;
        try {
            // Open the file connection
            fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            if (fc.exists()) {
                cachesize = fc.directorySize(true);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
            }
        }

        return cachesize;
    }

    /**
     * Caches the Class object used as the lock in getInstance.
     */
    public static Class classCache;

    /**
     * Rethrows ClassNotFoundException as an unchecked error, so getInstance needs no
     * checked-exception handling.
     */
    public static final Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
