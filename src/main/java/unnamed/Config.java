package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import com.velvavio.j2me.browser.nWeb;

/**
 * The browser's settings: an indexed table of strings kept in the RMS
 * store "config". Values not found in the store take their defaults,
 * some of which come from the JAD property Velvavio-Configuration
 * (see nWeb.getConfig).
 *
 * Indexes in use:
 *   0 home page URL                    1 proxy host
 *   2 proxy HTTP port                  3 proxy HTTPS port
 *   6 cookies Enabled/Disabled         9 last URL loaded with status 200
 *  12 device id                       18 chunked transfer Enabled/Disabled
 *  20 language code                   24 start page mode (3 = online)
 *  25 images, 2 shown / 1 off         26 image quality 0 low .. 2 high
 *  51 saved cookies                   52 last typed address
 *  56 session count                   57 bytes transferred
 *  80 version of the last run         86 password manager Enabled/Disabled
 *  96 HTTP cache size in bytes        97 HTTP cache record size in bytes
 * 100 data saving Enabled/Disabled   101 font hash / device type
 * 108 focus moves per step when zoomed
 * 109 user agent, 0 Vision / 1 S40OviBrowser / 2 Velvavio
 * 110 "1" once the terms were accepted
 * 111 time location sharing was allowed, in seconds, -1 none
 * 112 initial input mode of text editors (may be null)
 * 113 last seen network code         114 "1" disables double buffering
 * 116 custom animation curve         118 force direct socket Enabled/Disabled
 * 119 request timeout in ms          120 web app storage limit in bytes
 */
public final class Config {
    /** Number of settings */
    private static final int COUNT = 121;

    /** Name of the record store */
    private static final String STORE_NAME = "config";

    private static String[] values;

    /** Whether a value changed since the last save */
    private static boolean dirty;

    private static Config instance;

    static {
        load();
    }

    private Config() {
    }

    public static final synchronized Config getInstance() {
        if (instance == null)
            instance = new Config();

        return instance;
    }

    /**
     * Returns the setting with the given index.
     */
    public static final synchronized String getValue(int index) {
        return values[index];
    }

    /**
     * Returns the setting as an int, 0 when it is not a number.
     */
    public static final int getInt(int index) {
        try {
            return Integer.parseInt(getValue(index).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static final boolean isEnabled(int index) {
        return "Enabled".equals(getValue(index));
    }

    public static final synchronized void set(int index, String value) {
        String old = values[index];

        if (old == value || (old != null && old.equals(value)))
            return;

        values[index] = value;
        dirty = true;
    }

    /**
     * Sets a value, and saves all settings at once if persistNow is set.
     */
    public static final void set(int index, String value, boolean persistNow) {
        set(index, value);

        if (persistNow)
            save();
    }

    public static final synchronized boolean hasChanges() {
        return dirty;
    }

    /**
     * Restores the default of every setting and saves them; what is not a
     * setting (device id, version of the last run, terms accepted) stays.
     */
    public static final void reset() {
        synchronized (Config.class) {
            for (int i = 0; i < COUNT; i++)
                if (i != 12 && i != 80 && i != 110)
                    values[i] = defaultValue(i);

            dirty = true;
        }

        save();
    }

    /**
     * Returns the index of the current language in Locale.languageCodes,
     * or 0 (or -1 when exact is set) if it is not there.
     */
    public static final int getLocaleIndex(boolean exact) {
        String code = getValue(20);

        for (int i = 0; code != null && i < Locale.languageCodes.length; i++) {
            if (code.equals(Locale.languageCodes[i]))
                return i;
        }

        return exact ? -1 : 0;
    }

    /**
     * Writes all settings to the record store.
     */
    public static final synchronized void save() {
        RecordStore store = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            out.writeInt(COUNT);
            for (int i = 0; i < COUNT; i++) {
                out.writeBoolean(values[i] != null);
                if (values[i] != null)
                    out.writeUTF(values[i]);
            }
            out.close();

            byte[] data = bytes.toByteArray();

            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);

            dirty = false;
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Reads the settings from the record store; those not found
     * there take their defaults.
     */
    private static void load() {
        values = new String[COUNT];

        int stored = 0;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);

            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(store.getRecord(1)));

                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String value = in.readBoolean() ? in.readUTF() : null;

                    if (i < COUNT) {
                        values[i] = value;
                        stored = i + 1;
                    }
                }
                in.close();
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {}
            }
        }

        for (int i = stored; i < COUNT; i++)
            values[i] = defaultValue(i);

        dirty = stored < COUNT;
    }

    /**
     * Reads a key of the JAD property Velvavio-Configuration.
     */
    private static String jadConfig(String key, String def) {
        if (nWeb.instance == null)
            return def;

        return nWeb.getConfig(key, def);
    }

    /**
     * The value a setting takes when it was never set.
     */
    private static String defaultValue(int index) {
        switch (index) {
            case 0:
                String url = null;
                if (nWeb.instance != null)
                    url = nWeb.instance.getAppProperty("Velvavio-Start-PageUrl");

                if (url == null)
                    return "file://startpage.html";

                // saved start pages live on the proxy host
                if (url.startsWith("http://novsaved/"))
                    url = "http://" + (values[1] != null ? values[1] : defaultValue(1))
                            + "/" + url.substring(7);

                return url;

            case 1:
                return jadConfig("Host", "proxy.example");

            case 2:
                return jadConfig("Port", "80");

            case 3:
                return jadConfig("SecurePort", "443");

            case 6:
            case 18:
            case 86:
            case 100:
                return "Enabled";

            case 9:
            case 51:
            case 52:
            case 80:
            case 101:
            case 113:
            case 116:
                return "";

            case 12:
                return jadConfig("DeviceId", "");

            case 20:
                return Locale.languageCodes[0];

            case 24:
                return "3";

            case 25:
                return "2";

            case 26:
                return jadConfig("BitDepth", "1");

            case 56:
            case 57:
            case 110:
            case 114:
                return "0";

            case 96:
                return "262144";

            case 97:
                return "32768";

            case 108:
                // pixels an arrow key searches for the next field on a page at normal zoom (ScrollPane.moveFocus)
                return "100";

            case 109:
                return "2";

            case 111:
                return "-1";

            case 118:
                return "Disabled";

            case 119:
                return "60000";

            case 120:
                return "1048576";
        }

        return null;
    }
}
