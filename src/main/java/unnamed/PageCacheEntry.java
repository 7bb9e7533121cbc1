package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PageCacheEntry {

    public PageCacheEntry(int i) {
        rows = null;
        chunkCount = i;
        values = null;
        chunks = null;
    }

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

    public final void setChunk(int i, String s) {
        if (chunks == null)
            chunks = new String[chunkCount];
        if (i >= 1 && i <= chunkCount)
            chunks[i - 1] = s;
    }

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

    public final Vector[] mergeVectors(Vector vector[]) {
        Vector vector1 = new Vector();
        if (vectorsByKey != null) {
            for (Enumeration enumeration = vectorsByKey.keys(); enumeration.hasMoreElements();) {
                Object obj5 = enumeration.nextElement();
                Vector avector[] = (Vector[]) vectorsByKey.get(obj5);
                for (int l = 0; l < avector[0].size(); l++)
                    vector1.addElement(avector[0].elementAt(l));

            }

        }
        if (vector != null && vector.length == 2) {
            for (int i = 0; i < vector[0].size(); i++)
                vector1.addElement(vector[0].elementAt(i));

        }
        Vector vector2 = new Vector(rows.size());
        int ai[] = rows.keyArray();
        for (int j = 0; j < ai.length; j++) {
            Object aobj[] = new Object[6];
            Object aobj1[] = (Object[]) rows.getInt(ai[j]);
            aobj[0] = String.valueOf(ai[j]);
            aobj[1] = "";
            aobj[2] = aobj1[3];
            aobj[3] = aobj1[1];
            aobj[4] = aobj1[0];
            aobj[5] = aobj1[2];
            vector2.addElement(aobj);
        }

        return (new Vector[] {
                vector1, vector2
        });
    }

    public final void putVectors(int i, Vector vector[]) {
        if (vectorsByKey == null)
            vectorsByKey = new Hashtable();
        if (i >= 1 && i <= chunkCount)
            vectorsByKey.put(Integer.toString(i), vector);
    }

    private Hashtable values;
    private String chunks[];
    private int chunkCount;
    public int skipChunk;
    public IntKeyTable rows;
    private Hashtable vectorsByKey;
    public static final Boolean TRUE_VALUE = new Boolean(true);
    public static final Boolean FALSE_VALUE = new Boolean(false);

}
