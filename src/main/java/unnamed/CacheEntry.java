/*
 * Holds one cached response's metadata in memory: URL and language key parts, expiry, last access
 * time, head record id and comment.
 */
package unnamed;

public final class CacheEntry {
    public String varyKey;
    public String url;
    public long expires;
    public long lastAccess = -1L;
    public int recordId;
    public String comment;

    public CacheEntry(HttpCache cache) {}
}
