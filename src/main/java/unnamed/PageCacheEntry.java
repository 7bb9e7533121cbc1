/*
 * Holds cached data for one page: integer-keyed values, a fixed number of text chunks numbered
 * from 1, integer-indexed arrays of Vectors, and a table of rows. Callers fill it with the put and
 * set methods. buildPayload joins the chunks into UTF-8 bytes ahead of extra data. mergeVectors
 * flattens the stored Vectors and the rows into a pair of Vectors. clearAll drops everything
 * except the rows.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PageCacheEntry {

    /**
     * The argument fixes the size of the chunk array, which setChunk creates on its first call;
     * every container starts out null.
     */
    public PageCacheEntry(int i) {
        rows = null;
        chunkCount = i;
        values = null;
        chunks = null;
    }

    /**
     * Booleans are stored as the two shared constants, so getValue hands back one of those
     * instances. Booleans and strings share one key space, and a later put on the same key
     * replaces the earlier value.
     */
    public final void putBoolean(int i, boolean flag) {
        if (values == null)
            values = new Hashtable();
        values.put(new Integer(i), !flag ? FALSE_VALUE : TRUE_VALUE);
    }

    public final void putString(int i, String s) {
        if (values == null)
            values = new Hashtable();
        values.put(new Integer(i), s);
    }

    /**
     * Example: chunkCount 3, chunks {"a", null, "c"}, skipChunk 3 gives "a" in UTF-8 followed by
     * data. With skipChunk 0 nothing is skipped. If no chunk was ever set, data is returned as is,
     * even when it is null.
     */
    public final byte[] buildPayload(byte[] data) throws UnsupportedEncodingException {
        StringBuffer buffer = new StringBuffer();
        if (chunks != null) {
            for (int k = 0; k < chunks.length; k++) {
                if (k == skipChunk - 1 || chunks[k] == null)
                    continue;
                buffer.append(chunks[k]);
            }

            byte body[] = StringUtil.toUtf8(buffer.toString());
            if (data != null) {
                byte payload[] = new byte[body.length + data.length];
                System.arraycopy(body, 0, payload, 0, body.length);
                System.arraycopy(data, 0, payload, body.length, data.length);
                return payload;
            } else {
                return body;
            }
        }
        if (data != null)
            return data;
        else
            return null;
    }

    public final Object getValue(int i) {
        if (values != null)
            return values.get(new Integer(i));
        else
            return null;
    }

    public final boolean hasValue(int i) {
        if (values != null)
            return values.containsKey(new Integer(i));
        else
            return false;
    }

    /**
     * The array is created even when the index is rejected. Indices outside 1..chunkCount are
     * ignored without any error.
     */
    public final void setChunk(int i, String s) {
        if (chunks == null)
            chunks = new String[chunkCount];
        if (i >= 1 && i <= chunkCount)
            chunks[i - 1] = s;
    }

    /**
     * The rows table and skipChunk are kept.
     */
    public final void clearAll() {
        values = null;
        chunks = null;
        vectorsByKey = null;
    }

    public final IntKeyTable getOrCreateRows() {
        if (rows == null)
            rows = new IntKeyTable();
        return rows;
    }

    /**
     * rows must already exist, because rows.size() is called on it directly. The first result
     * collects element 0 of every stored array, in Hashtable order, then fieldVectors[0] when
     * exactly two Vectors are passed.
     */
    public final Vector[] mergeVectors(Vector fieldVectors[]) {
        Vector fields = new Vector();
        if (vectorsByKey != null) {
            for (Enumeration enumeration = vectorsByKey.keys(); enumeration.hasMoreElements();) {
                Object key = enumeration.nextElement();
                Vector chunkVectors[] = (Vector[]) vectorsByKey.get(key);
                for (int l = 0; l < chunkVectors[0].size(); l++)
                    fields.addElement(chunkVectors[0].elementAt(l));

            }

        }
        if (fieldVectors != null && fieldVectors.length == 2) {
            for (int i = 0; i < fieldVectors[0].size(); i++)
                fields.addElement(fieldVectors[0].elementAt(i));

        }
        Vector items = new Vector(rows.size());
        int ids[] = rows.keyArray();
        for (int j = 0; j < ids.length; j++) {
            // Example: row {a, b, c, d} under id 7 becomes {"7", "", d, b, a, c}.
            Object item[] = new Object[6];
            Object row[] = (Object[]) rows.getInt(ids[j]);
            item[0] = String.valueOf(ids[j]);
            item[1] = "";
            item[2] = row[3];
            item[3] = row[1];
            item[4] = row[0];
            item[5] = row[2];
            items.addElement(item);
        }

        return (new Vector[] {
                fields, items
        });
    }

    /**
     * Keys here are decimal strings, not the Integer keys used by values.
     */
    public final void putVectors(int i, Vector vector[]) {
        if (vectorsByKey == null)
            vectorsByKey = new Hashtable();
        if (i >= 1 && i <= chunkCount)
            vectorsByKey.put(Integer.toString(i), vector);
    }

    private Hashtable values;
    private String chunks[];
    private int chunkCount;
    /**
     * 1-based index of the chunk that buildPayload leaves out; 0 leaves out none.
     */
    public int skipChunk;
    public IntKeyTable rows;
    private Hashtable vectorsByKey;
    public static final Boolean TRUE_VALUE = new Boolean(true);
    public static final Boolean FALSE_VALUE = new Boolean(false);

}
