/*
 * Caches HTTP responses in an RMS record store, keyed by URL with the fragment stripped. A
 * response is written through CacheOutputStream, which copies what the caller reads into a record
 * buffer, flushes each filled buffer (and the last partial one at finish) through writeRecords as
 * a new record linked from the previous one, and on close commits the chain as a CacheEntry in the
 * in-memory table. openConnection replays a chain through CacheInputStream behind a stub
 * HttpConnection. Record 1 holds a flag set to 0 during multi-step updates and back to 1
 * afterwards, so a store found at 0 on start is wiped. The store is opened per operation and
 * closed after it, and a one-shot timer plus a size limit drive eviction.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * On-disk HTTP response cache. Entries are chained records in a
 * single RMS store: the first record carries the request metadata and
 * response headers, and cached bodies continue in follow-up records via a
 * linked chain of record ids.
 */
public final class HttpCache implements UiConstants {

  // Size of the buffer used for one cache record; read from config key 97.
  public int bufferSize = 32768;
  public static final String STORE_NAME = "HTTPcache";

  // Entries not accessed for this long (30 days) are evicted.  Also the
  // delay of the eviction timer.
  private static final long EXPIRATION_TIME = 1000L * 60L * 60L * 24L * 30L;
    
  /**
   * Open only during an operation: openStore creates it lazily and closeStore nulls it, so each
   * method reopens it before use.
   */
  private RecordStore store = null;
  private String storeName = null;
  /**
   * Maps the cache key (URL without fragment) to its CacheEntry; rebuilt from chain head records
   * at construction and emptied by reset.
   */
  private Hashtable entries = null;
  /**
   * One-shot eviction timer; cancelled and nulled by shutdown or a failed reset.
   */
  private Timer timer = null;
    
  // The cache is a singleton and should be invoked via 'getInstance()'.
  private static HttpCache instance = null;

  // Must be set via setConfig() before the cache is first created.
  private static Config config;
  
  /**
   * Because the constructor reads config, setConfig has to be called before the first call. After
   * a failed reset instance is null, so the next call builds a fresh cache.
   */
  public static final HttpCache getInstance() {
    if (instance == null) {
      instance = new HttpCache(STORE_NAME);
    }
    return instance;
  }

  public static final void setConfig(Config cfg) {
    config = cfg;
  }
  
  /**
   * Marks every entry expired without deleting data: in memory and in each record of its chain the
   * comment becomes empty and the expiry -1, so isExpired then reports true. A failure on one
   * chain is ignored and the loop moves to the next entry.
   */
  public final void invalidateAll() {
    if (this.entries != null) {
      Enumeration list = this.entries.elements();
      while (list.hasMoreElements()) {
        CacheEntry entry = (CacheEntry)list.nextElement();
        entry.comment = "";
        entry.expires = -1L;
        int record = entry.recordId;
        try {
          this.openStore();
          while (record != -1) {
            byte[] arr = this.store.getRecord(record);
            // The next pointer is read before rewriting, since the walk continues from it; -1 ends
            // the chain.
            int newRecord = ByteCodec.readInt(arr, 12);
            cacheWriteString("", arr, 48);
            ByteCodec.writeLong(-1L, arr, 36);
            this.store.setRecord(record, arr, 0, arr.length);
            record = newRecord;
          }
        } catch (Exception exception) {
        } finally {
          this.closeStore();
        }
      }
    }
  }

  /**
   * Runs in two passes. First, entries with lastAccess -1 or not accessed within EXPIRATION_TIME
   * are removed. Then, while the store is larger than the limit from config key 96, the entry with
   * the smallest lastAccess is removed. Any failure, including a non-numeric limit, resets the
   * whole cache.
   */
  public final void evictExpired() {
    if (this.entries != null) {
      Enumeration enumeration = this.entries.keys();
      while (enumeration.hasMoreElements()) {
        String key = (String)enumeration.nextElement();
        CacheEntry entry = (CacheEntry)this.entries.get(key);
        // Example: lastAccess 10 days ago stays; 31 days ago, or -1, is removed.
        if (entry.lastAccess != -1L && HttpCache.currentTime() - entry.lastAccess < EXPIRATION_TIME) continue;
        removeEntry(key);
      }
    }
    try {
      this.openStore();
      String maxSizeValue = config.getValue(96);
      int maxSize = Integer.parseInt(maxSizeValue);
      // drop the least recently accessed entries until the store fits
      while (!this.entries.isEmpty() && this.store.getSize() > maxSize) {
        Enumeration enumeration = this.entries.keys();
        CacheEntry entry = null;
        String oldestKey = null;
        while (enumeration.hasMoreElements()) {
          String candidateKey = (String)enumeration.nextElement();
          CacheEntry candidate = (CacheEntry)this.entries.get(candidateKey);
          // Keeps the first entry seen among equal times: with lastAccess 100, 50, 50 the first 50
          // encountered is chosen.
          if (entry != null && entry.lastAccess <= candidate.lastAccess) continue;
          entry = candidate;
          oldestKey = candidateKey;
        }
        if (oldestKey != null) {
          removeEntry(oldestKey);
        }
        // removeEntry closes the store, so it is reopened before getSize is checked again.
        this.openStore();
      }
    } catch (Exception exception) {
      this.reset();
    } finally {
      this.closeStore();
    }
  }

  /**
   * Reads the buffer size from config key 97, makes sure record 1 exists, then scans all records.
   * If record 1's flag is 0 the previous run stopped mid-update and the store is reset. Eviction
   * and the timer are set up in finally, so they run even after a failed load.
   */
  private HttpCache(String name) {
    this.entries = new Hashtable();
    this.storeName = name;
    String sizeValue = config.getValue(97);
    this.bufferSize = Integer.parseInt(sizeValue);
    try {
      this.openStore();
      int numRec = this.store.getNumRecords();
      if (numRec < 1) {
        this.cacheWriteHeader((byte)1);
      }
      RecordEnumeration records = this.store.enumerateRecords(null, null, true);
      while (records.hasNextElement()) {
        int recordId = records.nextRecordId();
        byte[] arr = this.store.getRecord(recordId);
        if (recordId == 1) {
          // record 1 is the store header; a zero flag means the store was left mid-update
          if (ByteCodec.copyRange(arr, 4, 1)[0] != 0) continue;
          this.reset();
          this.cacheWriteHeader((byte)1);
          break;
        }
        if (arr == null) {
          this.reset();
          break;
        }
        // A nonzero chain number at offset 8 marks a continuation record, reached only through its
        // head's next pointer; only heads become entries.
        if (ByteCodec.readInt(arr, 8) != 0) continue;
        this.readEntry(arr, recordId, null);
      }
    } catch (Exception exception) {
      this.reset();
    } finally {
      this.evictExpired();
      this.timer = new Timer();
      // Timer.schedule with a single delay runs the task once, EXPIRATION_TIME after construction.
      this.timer.schedule(new TimerTask(){
        private final HttpCache owner = HttpCache.this;

        public final void run() {
          this.owner.evictExpired();
        }
      }
      , EXPIRATION_TIME);
      this.closeStore();
    }
  }

  /**
   * Opens with create set, so a missing store is created; does nothing while already open.
   */
  private void openStore() throws Exception {
    if (this.store == null) {
      this.store = RecordStore.openRecordStore(this.storeName, true);
    }
  }

  /**
   * Nulls the field even when closing fails, so the next openStore always reopens.
   */
  private void closeStore() {
    try {
      if (this.store != null) {
        this.store.closeRecordStore();
      }
    } catch (Exception exception) {
    } finally {
      this.store = null;
    }
  }

  /**
   * Returns a tee stream: everything the caller reads from is is also written into new cache
   * records, committed when the stream is closed.
   */
  public final InputStream wrapStream(PageRequest request, InputStream is) {
    return new CacheOutputStream(is, request);
  }

  /**
   * setHeader, setExpiration and setEtag act only on streams from wrapStream and ignore any other
   * stream.
   */
  public final void setHeader(String hdr, String val, InputStream is) {
    if (is instanceof CacheOutputStream) {
      ((CacheOutputStream)is).addHeader(hdr, val);
    }
  }

  public final void setExpiration(long exp, InputStream is) {
    if (is instanceof CacheOutputStream) {
      ((CacheOutputStream)is).setExpiry(exp);
    }
  }

  /**
   * The etag is stored in the entry's comment field at offset 48.
   */
  public final void setEtag(String etag, InputStream is) {
    if (is instanceof CacheOutputStream) {
      ((CacheOutputStream)is).setComment(etag);
    }
  }

  /**
   * Appends one record built by flushRecord and returns its new id, or -1 after rolling back every
   * record already written for this stream. For a chain's first record (chain number 0) the store
   * flag goes to 0, marking the store mid-update until commit or rollback sets it back to 1.
   */
  public final int writeRecords(PageRequest request, byte[] arr, CacheOutputStream cos) {
    int returnCode = 0;
    try {
      this.openStore();
      int recordCount = ByteCodec.readInt(arr, 8);
      if (recordCount == 0) {
        this.cacheWriteHeader((byte)0);
      }
      int recordLength = ByteCodec.readInt(arr, 4);
      int newRecord = this.store.addRecord(arr, 0, recordLength);
      returnCode = newRecord;
      if (recordCount > 0) {
        // link the previous record of the chain to the new one
        Vector recordIds = cos.recordIds;
        int lastRecordId = (Integer)recordIds.lastElement();
        byte[] oldRecord = this.store.getRecord(lastRecordId);
        // Offset 12 of each record is the next-record pointer; patching the previous record makes
        // the chain walkable from the head.
        ByteCodec.writeInt(newRecord, oldRecord, 12);
        int oldRecordLength = ByteCodec.readInt(oldRecord, 4);
        this.store.setRecord(lastRecordId, oldRecord, 0, oldRecordLength);
      }
    } catch (Exception exception) {
      this.rollback(cos);
      returnCode = -1;
    } finally {
      this.closeStore();
    }
    return returnCode;
  }

  
  
  /**
   * Looks up the entry by the stripped URL and, if found, loads its head record into a
   * CacheInputStream. The returned connection reports 200 OK, answers header lookups from the
   * cached header lines and hands out the cached stream; other URL and date queries return null or
   * -1, and its output streams are null.
   */
  public final HttpConnection openConnection(HttpRequest urlConn) throws IOException {
    final CacheInputStream inputStream = new CacheInputStream((PageRequest)urlConn);
    String baseUrl = keyFor(HttpUtil.stripFragment(urlConn.getUrl()));
    CacheEntry entry = (CacheEntry)this.entries.get(baseUrl);
    if (entry != null) {
      this.readRecord(entry.recordId, inputStream);
    }
    return new HttpConnection(){
      private CacheInputStream stream = inputStream;

      public final String getURL() {
        return null;
      }

      public final String getProtocol() {
        return null;
      }

      public final String getHost() {
        return null;
      }

      public final String getFile() {
        return null;
      }

      public final String getRef() {
        return null;
      }

      public final String getQuery() {
        return null;
      }

      public final int getPort() {
        return 80;
      }

      public final String getRequestMethod() {
        return "GET";
      }

      public final void setRequestMethod(String method) throws IOException {
      }

      public final String getRequestProperty(String key) {
        return null;
      }

      public final void setRequestProperty(String key, String value) throws IOException {
      }

      public final int getResponseCode() throws IOException {
        return 200;
      }

      public final String getResponseMessage() throws IOException {
        return "OK";
      }

      public final long getExpiration() throws IOException {
        return -1L;
      }

      public final long getDate() throws IOException {
        return -1L;
      }

      public final long getLastModified() throws IOException {
        return -1L;
      }

      public final String getHeaderField(String name) throws IOException {
        return this.stream.getHeader(name);
      }

      // Returns defaultValue when the header is missing; otherwise the value goes to
      // parseIntOrDefault with that default.
      public final int getHeaderFieldInt(String name, int defaultValue) throws IOException {
        String value;
        if ((value = this.getHeaderField(name)) != null) {
          return StringUtil.parseIntOrDefault(value, defaultValue);
        }
        return defaultValue;
      }

      public final long getHeaderFieldDate(String name, long defaultValue) throws IOException {
        return -1L;
      }

      public final String getHeaderField(int index) throws IOException {
        return null;
      }

      public final String getHeaderFieldKey(int index) throws IOException {
        return null;
      }

      public final String getType() {
        return null;
      }

      public final String getEncoding() {
        return null;
      }

      public final long getLength() {
        return -1L;
      }

      public final InputStream openInputStream() throws IOException {
        return this.stream;
      }

      public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(this.stream);
      }

      public final void close() throws IOException {
      }

      public final OutputStream openOutputStream() throws IOException {
        return null;
      }

      public final DataOutputStream openDataOutputStream() throws IOException {
        return null;
      }
    }
    ;
  }

  /**
   * Replaces the stream's buffer with the given record; any store error is rethrown as IOException
   * and the store is closed either way.
   */
  private void readRecord(int recordId, CacheInputStream cacheInputStream) throws IOException {
    try {
      this.openStore();
      cacheInputStream.load(this.store.getRecord(recordId));
    } catch (Exception exception) {
      throw new IOException(exception.toString());
    } finally {
      this.closeStore();
    }
  }

  /**
   * The fragment is stripped and, since normalizeKey ignores the language, the key is just that
   * URL.
   */
  private String keyFor(String baseUrl) {
    return normalizeKey(HttpUtil.stripFragment(baseUrl),
                        Locale.languageCodes[config.getLocaleIndex(false)]);
  }

  /**
   * Cache keys currently ignore the language and use the URL alone.
   */
  private String normalizeKey(String baseUrl, String lang) {
    if (baseUrl == null) {
      return null;
    }
    return baseUrl;
  }

  /**
   * Rebuilds an entry from a head record: expiry at 36, the 256-byte comment at 48 trimmed of
   * padding, lastAccess from the creation time resetBuffer stamped at 24, and the URL and language
   * strings from the key area at 304.
   */
  private void readEntry(byte[] arr, int recordId, PageRequest request) {
    CacheEntry entry = new CacheEntry(this);
    entry.expires = ByteCodec.readLong(arr, 36);
    entry.comment = new String(arr, 48, 256);
    entry.comment = entry.comment.trim();
    entry.lastAccess = ByteCodec.readLong(arr, 24);
    entry.varyKey = readHeaders(arr);
    entry.url = readKey(arr);
    entry.recordId = recordId;
    // Keyed through normalizeKey so it matches keyFor lookups.
    this.entries.put(normalizeKey(entry.url, entry.varyKey), entry);
  }

  private void putEntry(CacheOutputStream stream) {
    this.entries.put(normalizeKey(stream.entry.url, stream.entry.varyKey), stream.entry);
  }

  /**
   * A null request or URL counts as not cached.
   */
  public final boolean isCached(PageRequest request) {
    String baseUrl;
    if (request != null &&
        ((baseUrl = HttpUtil.stripFragment(request.baseUrl)) != null)) {
      return hasEntry(baseUrl);
    }
    return false;
  }

  public final boolean hasEntry(String baseUrl) {
    String key;
    if (baseUrl != null && ((key = keyFor(baseUrl)) != null)) {
      return this.entries.containsKey(key);
    }
    return false;
  }

  /*
   * Returns false only while a cached entry has not yet expired; returns
   * true for expired entries and when nothing is cached.
   */
  public final boolean isExpired(PageRequest request) {
    return isExpired(HttpUtil.stripFragment(request.getUrl()));
  }

  public final boolean isExpired(String cacheKey) {
    cacheKey = keyFor(cacheKey);
    CacheEntry entry = (CacheEntry)this.entries.get(cacheKey);
    if (entry != null) {
      // expires -1 or any time up to now counts as expired; only a strictly future expiry is
      // fresh.
      return !(entry.expires > HttpCache.currentTime());
    }
    return true;
  }

  /**
   * Writes str into a 256-byte field at offset, zero-padding the rest so a shorter value leaves no
   * old bytes. Example: "abc" at 48 fills 48-50 and zeroes 51-303, stopping just before the key
   * area at 304. Over 256 characters the value is cut to 255 and trimmed.
   */
  private void cacheWriteString(String str, byte[] arr, int offset) {
    if (arr == null) {
      return;
    }
    byte[] field = new byte[256];
    if (str.length() > 256) {
      str = str.substring(0, 255).trim();
    }
    int length = str.length();
    // clear the rest of the fixed-size field
    for (int i = offset + length; i < offset + field.length; ++i) {
      arr[i] = 0;
    }
    ByteCodec.writeAscii(str, arr, offset);
  }

  /**
   * Sets the expiry and, when comment is non-null and differs, the comment, both in memory and in
   * every record of the chain, since each record carries a copy of the metadata. Store errors are
   * ignored; an uncached URL does nothing.
   */
  public final void updateEntry(PageRequest request, long expiryTime, String comment) {
    String key = HttpUtil.stripFragment(request.getUrl());
    key = keyFor(key);
    CacheEntry entry = (CacheEntry)this.entries.get(key);
    if (entry != null) {
      boolean commentSame = true;
      if (comment != null) {
        if (comment.length() > 256) {
            // Same truncation as cacheWriteString, so the in-memory value matches the stored one.
            comment = comment.substring(0, 255).trim();
        }
        if (!entry.comment.equals(comment)) {
          commentSame = false;
          entry.comment = comment;
        }
      }
      entry.expires = expiryTime;
      int record = entry.recordId;
      try {
        this.openStore();
        while (record != -1) {
          byte[] arr = this.store.getRecord(record);
          int newRecord = ByteCodec.readInt(arr, 12);
          if (!commentSame) {
            cacheWriteString(comment, arr, 48);
          }
          ByteCodec.writeLong(expiryTime, arr, 36);
          this.store.setRecord(record, arr, 0, arr.length);
          record = newRecord;
        }
      } catch (Exception exception) {
      } finally {
        this.closeStore();
      }
    }
  }

  /**
   * Deletes every record except the header in record 1 and empties the table, with the flag at 0
   * while working and 1 at the end. Ids are gathered and the enumeration destroyed before any
   * delete. If this fails, the timer is cancelled and the singleton cleared so getInstance builds
   * a new cache.
   */
  public final void reset() {
    try {
      this.openStore();
      this.cacheWriteHeader((byte)0);
      this.entries = new Hashtable();
      Vector vector = new Vector();
      RecordEnumeration records = this.store.enumerateRecords(null, null, false);
      while (records.hasNextElement()) {
        int recordId = records.nextRecordId();
        vector.addElement(new Integer(recordId));
      }
      records.destroy();
      // delete everything except the store header in record 1
      for (int i = 0; i < vector.size(); ++i) {
        int recordId;
        if ((recordId = ((Integer)vector.elementAt(i)).intValue()) == 1) continue;
        try {
          // A record already gone is skipped instead of aborting the wipe.
          this.store.deleteRecord(recordId);
        } catch (InvalidRecordIDException irie) {
        }
      }
    } catch (Exception exception) {
      if (this.timer != null) {
        this.timer.cancel();
        this.timer = null;
      }
      instance = null;
    } finally {
      this.cacheWriteHeader((byte)1);
      this.closeStore();
    }
  }

  /**
   * Deletes every record this stream has written and sets the store flag back to 1; an error stops
   * the deletion silently.
   */
  private void rollback(CacheOutputStream cacheOutputStream) {
    Enumeration ids = cacheOutputStream.recordIds.elements();
    try {
      while (ids.hasMoreElements()) {
        int recordId = (Integer)ids.nextElement();
        this.openStore();
        this.store.deleteRecord(recordId);
      }
      this.cacheWriteHeader((byte)1);
    } catch (Exception exception) {
    } finally {
      this.closeStore();
    }
  }

  /**
   * Removes the entry and deletes its chain by following next pointers from the head until -1,
   * with the flag at 0 during the deletes. A failure resets the whole cache; an unknown key does
   * nothing.
   */
  private void removeEntry(String cacheKey) {
    CacheEntry entry;
    if ((entry = (CacheEntry)this.entries.remove(cacheKey)) != null) {
      int record = entry.recordId;
      try {
        this.openStore();
        this.cacheWriteHeader((byte)0);
        while (record != -1) {
          byte[] arr = this.store.getRecord(record);
          // The pointer is read before the record holding it is deleted.
          int newRecord = ByteCodec.readInt(arr, 12);
          this.store.deleteRecord(record);
          record = newRecord;
        }
      } catch (Exception exception) {
        this.reset();
      } finally {
        this.cacheWriteHeader((byte)1);
        this.closeStore();
      }
    }
  }

  public final void removeCached(PageRequest request) {
    this.removeEntry(keyFor(HttpUtil.stripFragment(request.getUrl())));
  }

  /**
   * Writes record 1 as int 1 at offset 0 and the flag at 4. If setRecord fails, as when record 1
   * doesn't exist yet, the header is added instead; on an empty store RMS assigns it id 1. Does
   * nothing while the store is closed.
   */
  private void cacheWriteHeader(byte flags) {
    byte[] arr = new byte[9];
    ByteCodec.writeInt(1, arr, 0);
    byte[] flagBytes = new byte[]{flags};
    System.arraycopy(flagBytes, 0, arr, 4, flagBytes.length);
    try {
      if (this.store != null) {
        this.store.setRecord(1, arr, 0, arr.length);
      }
      return;
    } catch (RecordStoreException recordStoreException) {
      try {
        this.store.addRecord(arr, 0, arr.length);
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Reads the request URL: tag 1 at 304, length at 308, ASCII text from 312; any other tag yields
   * an empty string.
   */
  private String readKey(byte[] arr) {
    String string = "";
    int type = ByteCodec.readInt(arr, 304);
    if (type == 1) {
      int length = ByteCodec.readInt(arr, 308);
      string = new String(arr, 312, length);
    }
    return string;
  }

  /**
   * Reads the string tagged 2 that follows the URL, which resetBuffer fills with the language
   * code. Example: a 20-character URL puts the tag at 332, the length at 336 and the text at 340.
   */
  private String readHeaders(byte[] arr) {
    String string = "";
    // skip the key string stored from offset 304
    int offset = 308 + (ByteCodec.readInt(arr, 308) + 4);
    int type = ByteCodec.readInt(arr, offset);
    offset += 4;
    if (type == 2) {
      int length = ByteCodec.readInt(arr, offset);
      offset += 4;
      string = new String(arr, offset, length);
    }
    return string;
  }


  // all access to current time from within this class should be funnelled
  // through here
  private static long currentTime() {
    return System.currentTimeMillis();
  }


  /**
   * Finalizes a written chain: an invalid request rolls everything back; otherwise the last
   * record's next pointer is set to -1, any older entry for the URL is deleted and the new entry
   * added. The store flag ends at 1 on every path.
   */
  public final void commit(CacheOutputStream stream) {
    PageRequest request = stream.request;
    String baseUrl = keyFor(HttpUtil.stripFragment(request.baseUrl));
    if (!request.valid) {
      this.rollback(stream);
      return;
    }
    try {
      Vector recordIds = stream.recordIds;
      int lastRecordId = (Integer)recordIds.lastElement();
      this.openStore();
      try {
        // terminate the chain at the last record
        byte[] lastRecord = this.store.getRecord(lastRecordId);
        ByteCodec.writeInt(-1, lastRecord, 12);
        this.store.setRecord(lastRecordId, lastRecord, 0, ByteCodec.readInt(lastRecord, 4));
      } catch (Exception exception) {
        this.rollback(stream);
        return;
      }
      // The old chain is deleted before putEntry so its records don't outlive the replaced table
      // entry.
      if (isCached(request)) {
        removeEntry(baseUrl);
      }
      this.putEntry(stream);
    } catch (Exception exception) {
      this.entries.remove(baseUrl);
    } finally {
      this.cacheWriteHeader((byte)1);
      this.closeStore();
    }
  }

  /**
   * Runs a final eviction, then cancels the timer and closes the store.
   */
  public final void shutdown() {
    this.evictExpired();
    try {
      if (this.timer != null) {
        this.timer.cancel();
        this.timer = null;
      }
    } catch (Exception exception) {
    } finally {
      this.closeStore();
    }
  }

  /**
   * Reads a cached response back record by record: load parses one record's sections, and the read
   * methods return body bytes and load the next record into this same stream once the current body
   * is used up.
   */
  public final class CacheInputStream extends InputStream implements UiConstants {
    public HttpCache owner = null;
    private byte[] buffer = null;
    private int readPos;
    private int headersStart;
    private int bodyStart;
    private int bodyLength;
    private int headersLength;
    private int nextRecord;
    private Hashtable headers = new Hashtable();

    public CacheInputStream(PageRequest req) {
      this.buffer = new byte[bufferSize];
      this.owner = instance;
    }

    /**
     * Resets all positions, locates the header and body sections by their markers after the
     * metadata, reads the next pointer from offset 12, and parses the header lines by reading this
     * stream from headersStart. Example: metadata length 322 and 100 header bytes put header text
     * at 350 and body bytes at 458.
     */
    public final void load(byte[] buf) {
      this.readPos = 0;
      this.headersStart = 0;
      this.bodyStart = 0;
      this.bodyLength = 0;
      this.headersLength = 0;
      this.nextRecord = -1;
      this.buffer = buf;
      this.headers.clear();

      // skip the fixed header and the metadata section
      int off = 20 + ByteCodec.readInt(this.buffer, 16);

      // header section
      if (ByteCodec.readInt(this.buffer, off) == -554828051) {
        off += 4;
        this.headersLength = ByteCodec.readInt(this.buffer, off);
        off += 4;
        this.headersStart = off;
        off += this.headersLength;
      }

      // body section
      int thisInt = ByteCodec.readInt(this.buffer, off);
      if (thisInt == -17965331) {
        // seek past the body length int
        off += 4;
        this.bodyLength = ByteCodec.readInt(this.buffer, off);
        off += 4;
        this.bodyStart = off;
        this.readPos = this.bodyStart;
      }
      // next record pointer
      this.nextRecord = ByteCodec.readInt(this.buffer, 12);
      this.readPos = this.headersStart;
      try {
        HttpUtil.readHeaders(this, this.headers);
      } catch (IOException iOException) {
      }
    }

    /**
     * Copies at most len bytes of the current body. When that empties the record and a next one
     * exists it is loaded at once; when nothing is buffered but a next record exists, it is loaded
     * and the read retried. Returns -1 at the chain's end.
     */
    public final int read(byte[] dest, int off, int len) throws IOException {
      if (this.bodyLength > 0 && this.hasBuffered()) {
        int bytesAvail;
        // Example: 50 body bytes with 30 already read and len 64 gives 20.
        if ((bytesAvail = this.bodyStart + this.bodyLength - this.readPos) > (len)) {
          bytesAvail = len;
        }
        System.arraycopy(this.buffer, this.readPos, dest, off, bytesAvail);
        this.readPos += bytesAvail;
        if (!this.hasBuffered() && this.nextRecord != -1) {
          this.owner.readRecord(this.nextRecord, this);
        }
        return bytesAvail;
      }
      if (this.nextRecord != -1) {
        this.owner.readRecord(this.nextRecord, this);
        return this.read(dest, off, len);
      }
      return -1;
    }

    /**
     * Serves both header parsing and body bytes; a record with neither section loads the next one
     * first. Returns the byte as 0-255, or -1 at the end.
     */
    public final int read() throws IOException {
      if (this.headersLength == 0 && this.bodyLength == 0 &&
          this.nextRecord != -1) {
        this.owner.readRecord(this.nextRecord, this);
      }
      if (this.bodyLength + this.headersLength > 0) {
        byte[] arr = new byte[1];
        if (this.hasBuffered()) {
          arr = ByteCodec.copyRange(this.buffer, this.readPos, 1);
          ++this.readPos;
        } else if (this.nextRecord == -1) {
          return -1;
        }
        if (!this.hasBuffered() && this.nextRecord != -1) {
          this.owner.readRecord(this.nextRecord, this);
        }
        return (arr[0] & 255);
      }
      return -1;
    }

    private boolean hasBuffered() {
      if (this.readPos < this.bodyStart + this.bodyLength) {
        return true;
      }
      return false;
    }

    public final String getHeader(String hdr) {
      return (String)this.headers.get(hdr);
    }

    /**
     * Once the position passes the header text, moves it to the body start so later reads return
     * body bytes.
     */
    public final boolean atEnd() {
      if (this.readPos >= this.headersStart + this.headersLength) {
        this.readPos = this.bodyStart;
        return true;
      }
      return false;
    }

    public final void close() throws IOException {
      super.close();
    }

    /**
     * Counts only the current record's remaining body, not later records.
     */
    public final int available() throws IOException {
      return this.bodyStart + this.bodyLength - this.readPos;
    }

  }

  /**
   * All updates to the HttpCache go through this class.  It wraps the
   * underlying stream, and whatever is read through it is also written
   * to the cache.
   *
   * The general procedure for writing to RMS is basically to keep an
   * internal buffer, and as it fills up, just to flush it to the next record.
   *
   * To simplify bookkeeping, we maintain a Vector of recordIds which
   * we populate with new records.  When all this is done, we can
   * then 'commit' the entire list which is stored in the CacheOutputStream.
   */
  public final class CacheOutputStream extends InputStream implements UiConstants {
    public HttpCache cache = null;
    public PageRequest request;
    public CacheEntry entry;

    private final HttpCache owner;
    private byte[] buffer = null;
    /**
     * Sizes of the header and body sections in the current buffer only; both return to 0 after
     * each flush.
     */
    private int headersLength;
    private int bodyLength;
    private int writePos=0;
    private int metaLength=0;
    /**
     * Chain number written at offset 8: 0 for the head, then 1, 2, ... for each further record.
     */
    private int chainId;

    public InputStream source;

    /**
     * Ids of records written so far, in chain order; used by writeRecords, rollback, commit and
     * finish.
     */
    private Vector recordIds = new Vector();
    /**
     * Turns false after a failed write; later flushes are skipped and finish doesn't commit.
     */
    private boolean writable = true;

    public CacheOutputStream(InputStream in, PageRequest requestToCache) {
      this.owner = HttpCache.this;
      this.entry = new CacheEntry(owner);
      this.source = in;
      this.request = requestToCache;
      this.cache = instance;
      this.chainId = 0;
      this.headersLength = 0;
      this.bodyLength = 0;
      this.resetBuffer();
      this.entry.url = HttpUtil.stripFragment(this.request.getUrl());
      this.entry.varyKey = Locale.languageCodes[config.getLocaleIndex(false)];
    }

    /**
     * This sucks down from the underlying stream and writes it to flash
     */
    public final int read(byte[] buf, int off, int in_len) throws IOException {
      // Returns what the source returned and copies those bytes into the buffer, flushing each
      // time it fills; a null source returns 0 and end of stream copies nothing.
      int readLen = 0;
      if (this.source != null) {
        readLen = this.source.read(buf, off, in_len);
      }
      int encodedLen = readLen;

      while (encodedLen > 0) {
        if (this.bodyLength == 0) { // first body bytes: write the section marker
          writePos = ByteCodec.writeInt(-17965331, buffer, writePos);
          writePos += 4;
        }

        int avail;
        // Space left, keeping the last byte free: with a 32768-byte buffer and writePos 32000, 767
        // bytes fit before flushRecord.
        if ((avail = buffer.length - 1 - writePos) > encodedLen) {
          avail = encodedLen;
        }
        // The source offset advances by what was already copied, so a chunk split across records
        // resumes where it stopped.
        System.arraycopy(buf, off + (readLen - encodedLen),
                         buffer, writePos,
                         avail);
        bodyLength += avail;
        writePos += avail;
        encodedLen -= avail;
        if (isBufferFull()) {
          flushRecord();
        }
      }
      return readLen;
    }

    public final int read() throws IOException {
      int val = 0;
      if (this.source != null) {
        val = this.source.read();
      }
      if (val != -1) {
        byte[] arr = new byte[]{(byte)val};
        if (this.bodyLength == 0) { // first body byte: write the section marker
          writePos = ByteCodec.writeInt(-17965331, this.buffer, writePos);
          writePos += 4;
        }
        System.arraycopy(arr, 0, this.buffer, writePos, arr.length);
        writePos += arr.length;
        this.bodyLength += arr.length;
        if (isBufferFull()) {
          flushRecord();
        }
      }
      return val;
    }

    /**
     * Written into the buffer's metadata, so it reaches the next flushed record and the ones after
     * it.
     */
    public final void setExpiry(long date) {
      if (this.buffer != null) {
        ByteCodec.writeLong(date, this.buffer, 36);
        this.entry.expires = date;
      }
    }

    public final void setComment(String key) {
      cacheWriteString(key, this.buffer, 48);
      this.entry.comment = key;
    }

    /**
     * Appends the line name:value plus CR; the first header in a buffer writes the section marker
     * and reserves 4 bytes for the length flushRecord fills in.
     */
    public final void addHeader(String hdr, String val) {
      if (this.headersLength == 0) {
        writePos = ByteCodec.writeInt(-554828051, this.buffer, writePos);
        writePos += 4;
      }
      String string = hdr + ':' + val + '\r';
      writePos = ByteCodec.writeAscii(string, this.buffer, writePos);
      this.headersLength += string.getBytes().length;
      if (isBufferFull()) {
        flushRecord();
      }
    }

    /**
     * Full one byte before the end, matching the space read leaves free.
     */
    private boolean isBufferFull() {
      if (this.writePos == this.buffer.length - 1) {
        return true;
      }
      return false;
    }

    /**
     * Completes the fixed header (total length, chain number, next pointer -1) and the section
     * lengths, then stores the used bytes as a new record. Example: metadata 322, 100 header bytes
     * and 50 body bytes give 20+322+8+100+8+50 = 508, with the header length at 346 and the body
     * length at 454. On failure writing stops.
     */
    private void flushRecord() {
      if (this.writable) {
        int recordLength = 0;
        if (this.headersLength != 0) {
          recordLength = 20 + this.metaLength + 4 + 4 + this.headersLength + 4 + 4 + this.bodyLength;
        } else {
          recordLength = 20 + this.metaLength + 4 + 4 + this.bodyLength;
        }
        // write length of whole record to buffer
        ByteCodec.writeInt(recordLength, this.buffer, 4);
        // write chain number to buffer
        ByteCodec.writeInt(this.chainId, this.buffer, 8);
        // write -1 nextRecord in buffer, to be updated later
        ByteCodec.writeInt(-1, this.buffer, 12);
        // section lengths follow their markers
        int pos = 20 + this.metaLength;
        if (this.headersLength != 0) {
          // writeInt's returned offset plus the header text lands pos on the body marker.
          pos = ByteCodec.writeInt(this.headersLength, this.buffer, pos + 4) + this.headersLength;
        }
        if (this.bodyLength != 0) {
          ByteCodec.writeInt(this.bodyLength, this.buffer, pos + 4);
        }
        // run it out to RMS
        byte[] arr = ByteCodec.copyRange(this.buffer, 0, recordLength);
        int newRecord = this.cache.writeRecords(this.request, arr, this);
        if (newRecord == -1) {
          this.writable = false;
          return;
        }
        // and a record element
        this.recordIds.addElement(new Integer(newRecord));
        // increment the chain number
        ++this.chainId;
        this.resetBuffer();
      }
    }

    /**
     * The first call lays out the metadata; later calls only rewind writePos past it, so every
     * record in the chain repeats the same metadata prefix.
     */
    private void resetBuffer() {
      this.headersLength = (this.bodyLength = 0);
      if (this.buffer == null) {
        this.buffer = new byte[this.owner.bufferSize];
        this.writePos = 0;
        /*
         * Fixed header: record length at 4, chain number at 8, next record
         * at 12, metadata length at 16.  Metadata: creation time at 24,
         * expiry at 36, comment at 48, request key from 304.
         */
        ByteCodec.writeInt(1, this.buffer, 0);
        ByteCodec.writeInt(3, this.buffer, 20);
        ByteCodec.writeLong(HttpCache.currentTime(), this.buffer, 24);
        ByteCodec.writeInt(5, this.buffer, 32);
        ByteCodec.writeLong(0L, this.buffer, 36);
        ByteCodec.writeInt(4, this.buffer, 44);
        int pos = ByteCodec.writeInt(1, this.buffer, 304);
        final String url = HttpUtil.stripFragment(this.request.getUrl());
        // With no URL, the key length, text and language aren't written and metaLength stays 0.
        if (url == null) {
          return;
        }
        pos = ByteCodec.writeInt(url.length(), this.buffer, pos);
        pos = ByteCodec.writeAscii(url, this.buffer, pos);
        // Metadata runs from offset 20 to just past the tag-2 int at 312 + L, so its length is 296
        // + L. Example: a 20-character URL plus "en" gives 316 + 4 + 2 = 322, so sections start at
        // 342.
        int metaLen = 296 + url.length();
        pos = ByteCodec.writeInt(2, this.buffer, pos);
        String language = null;
        if ((language = Locale.languageCodes[config.getLocaleIndex(false)]) != null) {
          pos = ByteCodec.writeInt(language.length(), this.buffer, pos);
          metaLen += 4;
          pos = ByteCodec.writeAscii(language, this.buffer, pos);
          metaLen += language.length();
        }
        ByteCodec.writeInt(metaLen, this.buffer, 16);
        this.metaLength = metaLen;
        this.writePos = pos;
      } else {
        this.writePos = 20 + this.metaLength;
      }
    }

    /**
     * A second close does nothing: source is nulled first, so finish and commit run once.
     */
    public final void close() throws IOException {
      if (this.source == null) {
        return;
      }
      this.source.close();
      this.source = null;
      this.finish();
      super.close();
    }

    /**
     * Flushes the partial last buffer, stamps lastAccess and, if every write succeeded, points the
     * entry at the head record and commits the chain.
     */
    public final void finish() throws IOException {
      this.flushRecord();
      this.entry.lastAccess = HttpCache.currentTime();
      if (this.writable) {
        this.entry.recordId = (Integer)this.recordIds.firstElement();
        this.cache.commit(this);
      }
    }

  } // class CacheOutputStream 
  
}
