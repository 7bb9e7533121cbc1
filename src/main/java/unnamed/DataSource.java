/*
 * Exposes one list-like data source to page bindings, chosen by the prefix of a source string: a
 * device store (favorites, history or featured), the options of a form field, a page state map, or
 * the download records. The constructor picks a sourceType and the backing data, then parses an
 * optional "/path" and "?pg=&sz=" paging query. Callers set the public index and call getValue per
 * attribute name. Names are turned into small integers by hashKey and then switched on per source
 * type, with extras as a fallback. Download sources read a static snapshot of state and bytes
 * done, which initDownloadCache fills when a plain "download" source is built.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class DataSource {
    /**
     * Shared by every instance; getItemAttribute copies a field value into it and turns it into a
     * String right away, before any later call can overwrite it.
     */
    private static char[] buffer = new char[256];

    // attribute names are dispatched on this cheap hash instead of string compares
    private final int hashKey(String key) {
        // Names shorter than four characters give -1, which matches no case label below. For
        // "abcd": 'a' (97) times 'c' (99) is 9603, plus 'd' (100) is 9703, plus length 4 gives
        // 9707.
        if (key == null || key.length() < 4)
            return -1;
        int len = key.length();
        int hash = key.charAt(0);
        hash *= key.charAt(2);
        hash += key.charAt(3);
        hash += len;
        return hash;        
    }
    
    private final Object data;
    private final String path;
    private final String sourcePrefix;
    
    /**
     * Row cursor set by the caller before getValue or isModified; each attribute getter reads the
     * item at this position.
     */
    public int index;
    /**
     * Fallback map that getValue checks when the typed lookup yields null.
     */
    public Hashtable extras;
    /**
     * Page number and page size from the pg and sz query entries; -1 and 0 mean no paging, which
     * hasPaging reports as false.
     */
    private int page = -1;
    private int pageSize = 0;

    /**
     * Number of leading entries of data that hold matching record ids for the download.current and
     * download.history sources; size returns it for those types.
     */
    private int count = 0; // for downloads
    
    // for downloads
    private static IntKeyTable downloadStats = new IntKeyTable(30);
    /**
     * Time at which initDownloadCache took the snapshot held in downloadStats.
     */
    private static long statsTime;

    /**
     * 0 is a device store, 1 a form field, 2 a page state map, 3 current downloads, 4 download
     * history and 5 download totals.
     */
    private final int sourceType; 
    
    public DataSource(MarkupPage page, String source) throws Exception {
        // The device prefixes keep "favorites", "history" or "featured" in source, so the later
        // '/' search finds the path that follows the store name.
        if (source.startsWith("device://favorites")) {
            sourceType = 0;
            sourcePrefix = "device://favorites";
            data = BrowserScreen.getInstance().getFavoritesStore();
            source = source.substring("device://".length());
        } else if (source.startsWith("device://history")) {
            sourceType = 0;
            sourcePrefix = "device://history";
            data = BrowserScreen.getInstance().getHistoryStore();
            source = source.substring("device://".length());
        } else if (source.startsWith("device://featured")) {
            sourceType = 0;
            sourcePrefix = "device://featured";
            data = BrowserScreen.getInstance().getFeaturedStore();
            source = source.substring("device://".length());
        } else 
            if (source.startsWith("document.actionablefield")) {
                sourceType = 1;
                sourcePrefix = "document.actionablefield";
                data = page.view;
            } else 
                if (source.startsWith("download.current")) {
                    sourceType = 3;
                    sourcePrefix = "download.current";
                    DownloadManager dm = DownloadManager.getInstance();
                    int[] recs = dm.getRecordIds();
                    // Sized for every record but filled only at the front; count marks how far.
                    // Flags come from the static cache, so a record not cached reads as -1 and
                    // lands in history, not current.
                    int[] cur = new int[dm.getCount()];
                    for (int i=0; i<cur.length; i++) {
                        int modes = getDownloadFlags(recs[i]);
                        // States 2 to 5 count as active; download.history takes every other state,
                        // -1 included.
                        if (modes == 2 ||
                                modes == 3 ||
                                modes == 4 ||
                                modes == 5) {
                            cur[count++] = recs[i];
                        }
                    }
                    data = cur;
                } else if (source.startsWith("download.history")) {
                    sourceType = 4;
                    sourcePrefix = "download.history";
                    DownloadManager dm = DownloadManager.getInstance();
                    int[] recs = dm.getRecordIds();
                    int[] cur = new int[dm.getCount()];
                    for (int i=0; i<cur.length; i++) {
                        int modes = getDownloadFlags(recs[i]);
                        if (modes != 2 &&
                                modes != 3 &&
                                modes != 4 &&
                                modes != 5) {
                            cur[count++] = recs[i];
                        }
                    }
                    data = cur;
                } else if (source.startsWith("download")) {
                    sourceType = 5;
                    sourcePrefix = "download";
                    data = new Object();
                    // Only this branch refreshes the shared cache that the current and history
                    // sources and getDownloadProgress read.
                    initDownloadCache();
                } else 
                    if (source.startsWith("document.vars.")) {
                        sourceType = 2;
                        // For state maps, sourcePrefix holds the map name that follows
                        // "document.vars.", not the literal prefix.
                        sourcePrefix = source.substring("document.vars.".length());
                        data = page.getStateMap(sourcePrefix);
                    } else
                    {
                        sourceType = 0;
                        sourcePrefix = null;
                        data = null;
                    }
        
        // An unknown prefix leaves data null, as does a state map or store lookup that returns
        // null; either way construction fails.
        if (null == data) {
            throw new Exception("Bad DataSource");
        }
        
        final int start = source.indexOf('/');
        final int query = source.indexOf('?');
        
        // For "favorites/abc?pg=2&sz=10", start is 9 and query is 13, so path is "abc", page is 2
        // and pageSize is 10. A '/' after the '?' gives no path.
        if (query == -1) {
            this.path = (start == -1) ? null : source.substring(start + 1);
        } else {
            this.path = (start == -1 || start > query) ? null : source.substring(start + 1, query);
            Hashtable e = StringUtil.parseQuery(source);
            // Integer.parseInt throws NumberFormatException on a null or non-numeric value, so a
            // query without both pg and sz makes the constructor fail.
            this.page = Integer.parseInt((String)e.get("pg"));
            this.pageSize = Integer.parseInt((String)e.get("sz"));
        }
    }
    
    /**
     * Builds the value of one named attribute for the item at index. Typed lookups go through
     * hashKey, except that state maps use the raw name as the key; a null result then falls back
     * to extras, and null is returned if neither has it.
     */
    public final String getValue(String name) {
        String value = null;
        switch (sourceType) {
            case 0:
                value = getDeviceAttribute(hashKey(name));
                break;
            
            case 1:
                value = getItemAttribute(hashKey(name));
                break;
                
            case 2:
                if (data == null) {
                    return "";
                }
                value = (String) ((Hashtable)data).get(name);
                break;
            
            case 3:
                value = getDownloadAttribute(hashKey(name));
                break;
                
            case 4:
                value = getHistoryAttribute(hashKey(name));
                break;
                
            case 6:
                value = getVectorItem(hashKey(name));
                break;
        }
        if (null == value && null != extras) {
            value = (String) extras.get(name);
        }
        return value;
    }

    /**
     * Reports whether the store item at index now holds a path other than the one parsed from the
     * source string. Two nulls count as equal, and a missing item or a non-device source gives
     * false.
     */
    public final boolean isModified() {
        if (sourceType == 0) {
            DeviceItem item = ((HistoryStore)data).getItem(index);
            if (null != item) {
                if ((path == null && item.path != null) || (path != null && !path.equals(item.path))) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Download totals ask the manager live, while current and history return the count filtered at
     * construction, so those two can lag behind new downloads.
     */
    public final int size() {
        switch (sourceType) {
            case 5: 
                return countDownloads();
            
            case 0:
                return ((HistoryStore)data).size();
                
            case 3:
            case 4:
                return count;
                
            case 1: 
                return ((FormField)data).getOptionCount();
                
            case 2: 
                return 1;
                
            case 6:
                return ((Vector)data).size();
        }
        return 0;
    }
    
    /**
     * For most types the value is a change marker rather than a byte total: the store's
     * lastUpdated time, the cache snapshot time, or the manager's last update. State maps get
     * Long.MAX_VALUE and form fields get 1.
     */
    public final long getTotalSize() {
        switch (sourceType) {
            case 0:
                return ((HistoryStore)data).lastUpdated;
                
            case 3:
            case 4:
                return getStatsTime();
            case 5:
                return DownloadManager.getInstance().getLastUpdated();
                
            case 2: 
            case 6:
                return Long.MAX_VALUE;
        }
        return 1;
    }

    public final long getTimeStamp() {
        switch (sourceType) {
            case 5: return getStatsTime();
            
            default: return System.currentTimeMillis();
        }
    }
    
    /**
     * Without paging, page -1 times pageSize 0 gives 0 here and in getEndOffset. With page 2 and
     * size 10 the window is items 20 up to but not including 30.
     */
    public final int getOffset() {
        return page * pageSize;
    }
    
    public final int getEndOffset() {
        return ((page + 1) * pageSize);
    }

    public final boolean hasPaging() {
        return (page != -1 && pageSize > 0);
    }
    
    private String getItemAttribute(int attr) {
        FormField fields = (FormField)data;
        switch (attr) {
            case 7198: return Integer.toString(index);
            case 8160: return (fields.isSelected(index)) ? "selectedItem" : "";
            case 6612: return (fields.isSelected(index)) ? "1" : "0";
            case 7669: {
                // copyValue returns the number of chars written into the shared buffer, and only
                // that prefix is used.
                int length = fields.copyValue(index, buffer);
                return new String(buffer, 0, length);
            }
        }
        return null;
    }
    
    /**
     * Returns null for any name when the store has no item at index, and for names whose case does
     * not apply.
     */
    private String getDeviceAttribute(int attr) {
        DeviceItem di;
        if ((di = ((HistoryStore)data).getItem(index)) != null) {
            switch (attr) {
                case 9073: return di.title;
                case 9894: return di.url;
                case 8169: return di.path;
                case 8512: return Integer.toString(index);
                
                case 9204:
                    // Comparing by reference works because sourcePrefix was assigned these same
                    // string literals in the constructor, and equal literals are interned.
                    if (sourcePrefix == "device://favorites") {
                        return "mwl.execBrowserCommand('48', '"+index+"');";
                    }
                    break;
                    
                case 8862:
                    if (sourcePrefix == "device://favorites") {
                        return "mwl.execBrowserCommand('49', '"+index+"');";
                    }
                    break;
                
                // Items with data get a per-store favicon id ending in the index, and items
                // without data get "icon.png". An item with data but no matching prefix breaks out
                // and returns null.
                case 8153:
                    if (di.data != null) {
                        if (sourcePrefix == "device://favorites") {
                            return "bookmark-favicon"+index;
                        } else if (sourcePrefix == "device://history") {
                            return "history-favicon"+index;
                        } else if (sourcePrefix == "device://featured") {
                            return "featured-favicon"+index;
                        }
                        break;
                    }
                    return "icon.png";
                
                case 8183:
                    return (di.getFavicon() != null) ? "shown" : "hidden";
            }
        }
        return null;
    }

    /**
     * Reads data as a Vector; an index outside its bounds gives null, not an exception.
     */
    private String getVectorItem(int attr) {
        Vector items = (Vector) data;
        if (index < 0 || index >= items.size()) {
            return null;
        }
        switch (attr) {
        case 8259: return (String) items.elementAt(index);
        }
        return null;
    }
    
    // ----------------------------
    // download-specific bindings
    
    private String getDownloadAttribute(int attr) {
        // index selects a slot in the filtered id array built by the constructor; attribute values
        // then come from the manager or the cached flags for that id.
        int id = ((int[])data)[index];
        final DownloadManager dm = DownloadManager.getInstance();
        byte flags = getDownloadFlags(id);
        
        switch (attr) {
            case 7417: return Integer.toString(id);
            case 7115: return dm.getFileName(id);
            case 6914: return getSizeText(id);
            case 8415: return StringTable.getString(80) + " " + formatSize(dm.getPriority(id));
            case 7722: return getMenuCommand(flags, id);
            case 8423:
                // State 4 shows "progressive" once the manager reports a positive priority for the
                // id, and state 5 shows "paused" only after some bytes are cached as done.
                if (flags == 4 && dm.getPriority(id) > 0) {
                    return "progressive";
                } else if (flags == 5 && getDownloadProgress(id) > 0) {
                    return "paused";
                } else {
                    return "continuous";
                }
            case 8424: return getStatusCode(flags, id);
            case 8019: return getActionCommand(flags, id);                
        }
        return null;
    }
    
    /**
     * Same id lookup as getDownloadAttribute, but with history wording: states 7, 21 and 8 get
     * fixed status strings, and only state 6 gets an action script.
     */
    private String getHistoryAttribute(int attr) {
        int id = ((int[])data)[index];
        final DownloadManager dm = DownloadManager.getInstance();
        byte flags = getDownloadFlags(id);
        
        switch (attr) {
            case 7417: return Integer.toString(id);
            case 7115: return dm.getFileName(id);
            case 6914: return getSizeText(id);
            case 8423: return (flags == 21) ? "text_grey" : "continuous";
            case 8424: return getStatusCode(flags, id);
            case 7722: return getMenuCommand(flags, id);
            
            case 8415:
                if (flags == 7) {
                    return StringTable.getString(85);
                } else if (flags == 21) {
                    return StringTable.getString(86);
                } else if (flags == 8) {
                    return StringTable.getString(83);
                }
                return StringTable.getString(79) + " " + formatSize(dm.getPriority(id));
                
            case 8019:
                if (flags == 6) {
                    return "mwl.execBrowserCommand('74','"+Integer.toString(id)+"');";
                }
                return "";
        }
        return null;
    }
    
    /**
     * Maps cached states to the status code the page gets: 2 to 4 give 1 if resumable and 0 if
     * not, then 5 gives 2, 6 gives 3, 7 gives 4 and 21 gives 5. Any other state, including the
     * uncached -1, gives 0.
     */
    private static String getStatusCode(int flags, int id) {
        int code = 0;
        switch (flags) {
        case 2:
        case 3:
        case 4:
            final DownloadManager dm = DownloadManager.getInstance();
            code = (dm.isResumable(id)) ? 1 : 0;
            break;
        case 5:
            code = 2;
            break;
        case 6:
            code = 3;
            break;
        case 7:
            code = 4;
            break;
        case 21: 
            code = 5;
            break;
        }
        return Integer.toString(code);
    }
    
    /**
     * Only active states (2 to 4) and state 5 get a script; the script id for 2 to 4 depends on
     * whether the download is resumable, and every other state gets an empty string.
     */
    private static String getActionCommand(int flags, int id) {
        String str = "";
        switch (flags) {
            case 2:
            case 3:
            case 4:
                final DownloadManager dm = DownloadManager.getInstance();
                if (dm.isResumable(id)) {
                    str = "mwl.execBrowserCommand('78','"+Integer.toString(id)+"');";
                } else {
                    str = "mwl.execBrowserCommand('71','"+Integer.toString(id)+"');";
                }
                break;
            case 5:
                str = "mwl.execBrowserCommand('79','"+Integer.toString(id)+"');";
                break;
        }
        return str;
    }
    
    private static String getMenuCommand(int flags, int id) {
        // Stays -1 for states not listed, and the script is still built with that value.
        int menuID = -1;
        switch (flags) {
            case 2:
            case 3:
            case 4:
                final DownloadManager dm = DownloadManager.getInstance();
                menuID = 404;
                if (!dm.isResumable(id)) {
                    menuID = 407;
                }
                break;
            case 1: 
            case 5:
            case 7:
            case 8:
            case 9:
            case 20: 
                menuID = 406;
                break;
            case 6: 
                menuID = 405;
                break;
            case 21:
                menuID = 408;
                break;
        }
        final String str = "mwl.execBrowserCommand('77','"+Integer.toString(id)+"','"+menuID+"');";
        
        return str;
    }
    
    /**
     * Replaces the static table instead of clearing it, sized to the current record count. The
     * loop holds the manager's lock so that state and bytes done are read together against one
     * snapshot time.
     */
    private static void initDownloadCache() {
        DownloadManager dm = DownloadManager.getInstance();
        int[] records = dm.getRecordIds();
        int size = records.length;
        
        downloadStats = new IntKeyTable(size);
        
        synchronized (dm) {
            statsTime = System.currentTimeMillis();
            
            for (int i=0; i<size; i++) {
                int id = records[i];
                long[] value = new long[2];
                
                value[0] = dm.getState(id);
                value[1] = dm.getBytesDone(id);
                downloadStats.putValue(id, value);
            }
        }
    }
    
    private static int countDownloads() {
        final DownloadManager dm = DownloadManager.getInstance();
        return dm.getCount();
    }
    
    /**
     * Narrows the cached long state to a byte. If the id is not cached, the lookup's failure or
     * null result is caught and -1 is returned.
     */
    private static byte getDownloadFlags(int recordID) {
        long flags = -1;
        long[] stats = null;
        
        try {
            stats = (long[]) downloadStats.getInt(recordID);
            flags = stats[0];
        } catch (Exception e) {
            // record not cached: keep -1
        }
        
        return (byte) flags;
    }
    
    /**
     * Returns the cached bytes done narrowed to int, or -1 when the id has no cache entry.
     */
    public static final int getDownloadProgress(int id) {
        long bytesDone = -1;
        long[] stats = null;
        
        try {
            stats = (long[]) downloadStats.getInt(id);
            bytesDone = stats[1];
        } catch (Exception e) {
            // record not cached: keep -1
        }
        
        return (int) bytesDone;
    }
    
    private String getSizeText(int id) {
        final DownloadManager dm = DownloadManager.getInstance();
        byte flags = getDownloadFlags(id);

        // States 2 and 3 show a fixed string, 4 and 5 show the bytes done, and 6 shows the storage
        // location. The finished-type states get a blank, and anything else, -1 included, gets
        // string 85.
        switch (flags) {
            case 2:
            case 3:
                return StringTable.getString(133);
            case 4:
                return StringTable.getString(80) + " " + formatSize(getDownloadProgress(id));
            case 5:
                return StringTable.getString(79) + " " + formatSize(getDownloadProgress(id));
            case 6:
                return formatProperty(dm.getDirectory(id));
            case 7:
            case 8:
            case 9:
            case 21:
                return " ";
        }
        return StringTable.getString(85);
    }

    // ----------------------------
    // Utility methods
    
    private static long getStatsTime() {
        return statsTime;
    }
    
    /**
     * Uses 1000-times-1024 steps for MB and GB, with one decimal place. 1536000 times 10 divided
     * by 1024000 is 15, giving "1.5MB". KB drops the decimal: 1536 gives 15, which becomes "1KB".
     * Zero or negative sizes return string 280.
     */
    private static String formatSize(int size) {
        if (size > 0) {
            if (size >= 1024000000) {
                // Multiplying as long avoids the int overflow that size times 10 would hit for
                // values near the int maximum. The KB branch can stay in int, since there size is
                // below 1024000.
                int newSize = (int) ((size * 10L) / 1024000000);
                return Integer.toString(newSize / 10) + "." + Integer.toString(newSize % 10) + "GB";
            } else if (size >= 1024000) {
                int newSize = (int) ((size * 10L) / 1024000);
                return Integer.toString(newSize / 10) + "." + Integer.toString(newSize % 10) + "MB";
            } else if (size >= 1024) {
                int newSize = (size * 10) / 1024;
                return Integer.toString(newSize / 10) + "KB";
            }
            return Integer.toString(size) + " bytes";
        }
        return StringTable.getString(280);
    }
    
    /**
     * Reads the system property named after the directory plus ".name" and turns its '/'
     * separators into " > ". A leading or trailing slash is dropped, so "/a/b/" becomes "a > b". A
     * missing or empty property returns string 87.
     */
    private static String formatProperty(String propName) {
        String value = null;
        value = System.getProperty(propName + ".name");
        if (value != null && value.length() > 0) {
            char[] cs = value.toCharArray();
            StringBuffer buffer = new StringBuffer();
            int begin = 0, end = cs.length;
            for (int j=0; j<end; j++) {
                if (cs[j] == '/') {
                    if (j == 0) {
                        begin++;
                    } else if (j == end - 1) {
                        // Shrinking end also ends the loop, and the final append then leaves out
                        // the trailing slash.
                        end--;
                    } else {
                        buffer.append(cs, begin, j - begin);
                        buffer.append(" > ");
                        begin = j + 1;
                    }
                }
            }
            buffer.append(cs, begin, end - begin);
            return buffer.toString();
        } else {
            return StringTable.getString(87);
        }
    }
}
