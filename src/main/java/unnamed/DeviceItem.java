package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One entry of a HistoryStore, kept as one RMS record: a history or
 * favourites item, a fastfill value, a saved password, a download, a
 * whitelist pattern or a stored MWL item. HistoryStore reads and writes
 * the fields directly; the field codes of HistoryStore.getField are
 * given in brackets.
 */
public final class DeviceItem {
    /** Version of the record layout written by toBytes() */
    private static final byte VERSION = 1;

    /** RMS record id */
    public int recordId;

    /** Favicon bytes */
    public byte[] data;

    /** [2] Title; the directory of a download; the key of an MWL item */
    public String title;

    /** [3] URL; the pattern of a whitelist entry */
    public String url;

    /** [23], [25], [26] File name, title and description of a download */
    public String fileName;
    public String fileTitle;
    public String description;

    /** [20] State of a download */
    public byte state;

    /** [21], [22] Priority of a download, and its bytes downloaded so far */
    public int priority;
    public int bytesDone;

    /** [27] 1 if a download can be resumed */
    public byte resumable;

    /** Time the entry expires at in ms, 0 for never */
    public long expiresAt;

    /** [6] Number of hits */
    public int hitCount;

    /** Time of the last access in ms */
    public long lastAccess;

    /** [10] Fastfill value, password, value of an MWL item */
    public String keyword;

    /** [11] */
    public boolean fastfillFlag;

    /** [13] */
    public boolean deleted;

    /** [9] Password hint */
    public String hint;

    /** [8] Site of a password */
    public String site;

    /** [19] Type or folder of the entry, e.g. "web-apps" */
    public String path;

    /** [18] */
    public int rank;

    /** The favicon decoded from data */
    private Image image;

    /** Set when data could not be decoded */
    private boolean undecodable;

    /** The favicon of the last getImage(int, int), and its size */
    private Image scaledImage;
    private int scaledWidth;
    private int scaledHeight;

    /**
     * Reads an entry from its record.
     */
    public DeviceItem(int recordId, byte[] record) throws IOException {
        this.recordId = recordId;

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

        in.readByte(); // version
        title = readString(in);
        url = readString(in);
        fileName = readString(in);
        fileTitle = readString(in);
        description = readString(in);
        keyword = readString(in);
        hint = readString(in);
        site = readString(in);
        path = readString(in);
        state = in.readByte();
        resumable = in.readByte();
        priority = in.readInt();
        bytesDone = in.readInt();
        hitCount = in.readInt();
        rank = in.readInt();
        expiresAt = in.readLong();
        lastAccess = in.readLong();
        fastfillFlag = in.readBoolean();
        deleted = in.readBoolean();

        int length = in.readInt();
        if (length >= 0) {
            data = new byte[length];
            in.readFully(data);
        }
        in.close();
    }

    /**
     * A download record.
     */
    public DeviceItem(String url, byte state) {
        this.url = url;
        this.state = state;
        lastAccess = System.currentTimeMillis();
    }

    /**
     * A history, favourites or whitelist entry.
     *
     * @param maxAge seconds the entry is kept for, 0 for ever
     */
    public DeviceItem(String title, String url, long lastAccess, byte[] data, int rank,
                      boolean fastfillFlag, String path, long maxAge) {
        this.title = title;
        this.url = url;
        this.lastAccess = lastAccess;
        this.data = data;
        this.rank = rank;
        this.fastfillFlag = fastfillFlag;
        this.path = path;

        if (maxAge > 0)
            expiresAt = System.currentTimeMillis() + maxAge * 1000L;
    }

    /**
     * A fastfill entry: a value typed into the field named title.
     */
    public DeviceItem(String title, String keyword, long lastAccess, boolean fastfillFlag) {
        this.title = title;
        this.keyword = keyword;
        this.lastAccess = lastAccess;
        this.fastfillFlag = fastfillFlag;
    }

    /**
     * A stored MWL item.
     */
    public DeviceItem(String title, String keyword) {
        this(title, keyword, System.currentTimeMillis(), false);
    }

    /**
     * A saved password of a site.
     */
    public DeviceItem(String site, String title, String keyword, String hint,
                      long lastAccess) {
        this(title, keyword, lastAccess, false);
        this.site = site;
        this.hint = hint;
    }

    /**
     * Writes the entry as a record.
     */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        out.writeByte(VERSION);
        writeString(out, title);
        writeString(out, url);
        writeString(out, fileName);
        writeString(out, fileTitle);
        writeString(out, description);
        writeString(out, keyword);
        writeString(out, hint);
        writeString(out, site);
        writeString(out, path);
        out.writeByte(state);
        out.writeByte(resumable);
        out.writeInt(priority);
        out.writeInt(bytesDone);
        out.writeInt(hitCount);
        out.writeInt(rank);
        out.writeLong(expiresAt);
        out.writeLong(lastAccess);
        out.writeBoolean(fastfillFlag);
        out.writeBoolean(deleted);

        if (data == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(data.length);
            out.write(data);
        }
        out.close();

        return bytes.toByteArray();
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    /**
     * Returns the favicon, or null if there is none or it cannot be decoded.
     */
    public final Image getFavicon() {
        if (image == null && data != null && !undecodable) {
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                undecodable = true;
            }
        }

        return image;
    }

    /**
     * Returns the favicon scaled to the given size, or null.
     */
    public final Image getImage(int width, int height) {
        Image favicon = getFavicon();

        if (favicon == null || width <= 0 || height <= 0)
            return favicon;

        if (favicon.getWidth() == width && favicon.getHeight() == height)
            return favicon;

        if (scaledImage == null || scaledWidth != width || scaledHeight != height) {
            scaledImage = PixelScaler.scale(favicon, width, height);
            scaledWidth = width;
            scaledHeight = height;
        }

        return scaledImage;
    }

    /**
     * Tells whether the given field starts with p, ignoring case;
     * p is lower case already.
     */
    public final boolean matches(int field, Object p) {
        String value;

        switch (field) {
            case 2:
                value = title;
                break;
            case 3:
                value = url;
                break;
            case 8:
                value = site;
                break;
            case 9:
                value = hint;
                break;
            case 10:
                value = keyword;
                break;
            case 19:
                value = path;
                break;
            default:
                return false;
        }

        if (value == null || !(p instanceof String))
            return false;

        return value.toLowerCase().startsWith((String) p);
    }
}
