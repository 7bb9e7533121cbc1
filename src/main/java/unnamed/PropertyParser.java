/*
 * Encodes style declarations into compact byte records and reads values back from them. Each
 * NAME|value line in lineBuffer is mapped by StyleParser to a property code, and parseLine encodes
 * the value into the store. flushInto then files the store's bytes in a Hashtable under the name
 * held in keyBuffer. The static lookups search an array of records from last to first, so a later
 * record overrides an earlier one, and they return the caller's default when the array is null or
 * lacks the key.
 */
package unnamed;

import java.util.Hashtable;

public final class PropertyParser {

    public StringBuffer keyBuffer;
    public StringBuffer lineBuffer;
    private final SharedByteBuffer store;

    public PropertyParser() {
        this.store = new SharedByteBuffer(100);
        this.lineBuffer = new StringBuffer();
        this.keyBuffer = new StringBuffer();
    }

    public final void parseLine() {
        try {
            String[] array;
            // 124 is the '|' character; a line without both a name and a value stores nothing.
            if ((array = StringUtil.split(lineBuffer.toString().trim(), 124)).length > 1) {
                final short property = StyleParser.getPropertyCode(array[0], array[1]);
                final short size;
                // The top four bits of the code give the stored size, and 0 marks a string entry,
                // which is how lookupInt reads it back.
                if ((size = (short) (property >> 12)) == 0) {
                    switch (property) {
                        // These two codes store the parsed string and store nothing when parsing
                        // yields null.
                        case 1302:
                        case 3036: {
                            String text;
                            if ((text = StyleParser.parseString(array[1])) != null) {
                                this.store.putUtf8(property, text);
                                break;
                            }
                            break;
                        }
                        default: {
                            this.store.putUtf8(property, array[1]);
                            break;
                        }
                    }
                } else if (property == 17728) {
                    long combined = 0L;
                    final String[] array2 = StringUtil.split(array[1].trim(), 32);
                    long first = 0L;
                    if (array2[0].indexOf("PX") >= 0) {
                        first = StyleParser.parseValue((short)8192, array2[0]) | 0xFFFFFFFFFFFF8000L;
                    } else {
                        first = StyleParser.parseValue((short)4096, array2[0]) | 0x4000L;
                    }
                    long second = 0L;
                    if (array2[1].indexOf("PX") >= 0) {
                        final long lvalue3 = StyleParser.parseValue((short)8192, array2[1]);
                        second = (lvalue3 | 0xFFFFFFFFFFFF8000L);
                    } else {
                        final long lvalue3 = StyleParser.parseValue((short)4096, array2[1]);
                        second = (lvalue3 | 0x4000L);
                    }
                    combined = ((first & 0xFFFFL) << 16 | (second & 0xFFFFL));
                    this.store.putValue(property, combined);
                } else {
                    final long value = StyleParser.parseValue(property, array[1]);
                    boolean packColorWithAlpha;
                    // The listed codes are stored even when negative; for other codes a negative
                    // result is dropped.
                    packColorWithAlpha = (packColorWithAlpha = (property == 10670 || property == 11462 || property == 11549 || property == 11414 || property == 12074 || property == 6574 || property == 7318 || property == 8071 || property == 7366 || property == 7453 || property == 16868 || property == 18243 || property == 16994 || property == 16674 || property == 18506 || property == 16958 || property == 16401));
                    if (packColorWithAlpha) {
                        this.store.putValue(property, value);
                    } else if (value >= 0L) {
                        this.store.putValue(property, value);
                    }
                }
            }
        } finally {
            // Clearing in finally means a throwing line still leaves the buffer empty for the next
            // one.
            this.clearLine();
        }
    }

    /**
     * Stores only when the store yields bytes and replaces any entry with the same key; both
     * buffers are cleared either way.
     */
    public final void flushInto(final Hashtable hashtable) {
        byte[] byteArray;
        if ((byteArray = this.store.toByteArray()) != null) {
            hashtable.put(this.keyBuffer.toString().trim(), byteArray);
        }
        this.resetBuffers();
    }

    public final void resetBuffers() {
        this.clearLine();
        this.keyBuffer.delete(0, this.keyBuffer.length());
    }

    private void clearLine() {
        this.lineBuffer.delete(0, this.lineBuffer.length());
    }

    /**
     * Sets the style of class name in the style sheet of the parser's page
     * (a style element, or mwl.addNewStyle). data is a list of declarations,
     * "property:value" or "property|value", separated by ';' or line breaks;
     * names and values are taken in upper case, except values holding a url
     * or a quoted string.
     */
    public final void addStyle(final PageParser parser, final PageState context, final String name, final String data) {
        this.resetBuffers();
        this.keyBuffer.append(name);
        final int length = data.length();
        int start = 0;
        while (start < length) {
            int end = start;
            while (end < length && data.charAt(end) != ';' && data.charAt(end) != '\n') {
                end++;
            }
            final String declaration = data.substring(start, end).trim();
            start = end + 1;
            int separator = declaration.indexOf(':');
            if (separator < 0) {
                separator = declaration.indexOf('|');
            }
            // Pieces with no separator or no name before it, such as "red" or ":red", are skipped.
            if (separator <= 0) {
                continue;
            }
            String value = declaration.substring(separator + 1).trim();
            // Matching is case-insensitive, so "red !IMPORTANT" becomes "red".
            final int important = value.toLowerCase().indexOf("!important");
            if (important >= 0) {
                value = value.substring(0, important).trim();
            }
            if (value.toLowerCase().indexOf("url(") < 0 && value.indexOf('"') < 0 && value.indexOf('\'') < 0) {
                value = value.toUpperCase();
            }
            // Gives the NAME|value form parseLine splits, so "color: red" becomes "COLOR|RED".
            this.lineBuffer.append(declaration.substring(0, separator).trim().toUpperCase()).append('|').append(value);
            this.parseLine();
        }
        this.flushInto(parser.getVars());
    }

    /**
     * The key is cut to 16 bits, and null records are skipped.
     */
    public static final boolean hasKey(final int n, final byte[][] array) {
        if (array == null) {
            return false;
        }
        final int n2 = n & 0xFFFF;
        for (int i = array.length - 1; i >= 0; --i) {
            int index = -1;
            if (array[i] != null) {
                index = SharedByteBuffer.findAttribute(n2, array[i], array[i].length);
            }
            if (index >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on the low 12 bits only, so the property is found whatever size it was stored with.
     * Numbers are read as int, and a string loses its first six characters before
     * ThemeResources.getCode. Each step reads the key, skips two bytes, reads a 16-bit length if
     * the size is 0, then jumps over the value.
     */
    public static final int lookupInt(final int n, final byte[][] array, final int n2) {
        if (array == null) {
            return n2;
        }
        boolean b = false;
        int n3 = n2;
        final int n4 = (n & 0xFFFF) & 0xFFF;
        for (int n6 = array.length - 1; n6 >= 0 && !b; --n6) {
            final byte[] array2;
            if ((array2 = array[n6]) != null) {
                final int length = array2.length;
                int i = 0;
                while (i < length && !b) {
                    // each entry starts with a 16-bit key: top 4 bits hold the value size, 0 means a 16-bit length follows
                    final int key = (array2[i] << 8 | array2[i + 1] & 0xFF) & 0xFFFF;
                    int size = key >> 12 & 0xF;
                    if ((key & 0xFFF) == n4) {
                        if (size != 0) {
                            n3 = SharedByteBuffer.readInt(key, i, array2);
                        } else {
                            final String text;
                            if ((text = SharedByteBuffer.readUtf8(key, i, array2)) != null) {
                                n3 = ThemeResources.getInstance().getCode(text.substring(6));
                            }
                        }
                        b = true;
                        continue;
                    }
                    i += 2;
                    if (size == 0) {
                        size = array2[i] << 8 | array2[i + 1] & 0xFF;
                        i += 2;
                    }
                    i += size;
                }
            }
        }
        return n3;
    }

    /**
     * Returns the value from the last record holding the key, or n2 if none has it.
     */
    public static final int getInt(final int n, final byte[][] array, final int n2) {
        if (array == null) {
            return n2;
        }
        final int n3 = n & 0xFFFF;
        for (int i = array.length - 1; i >= 0; --i) {
            int index = -1;
            if (array[i] != null) {
                index = SharedByteBuffer.findAttribute(n3, array[i], array[i].length);
            }
            if (index >= 0) {
                return SharedByteBuffer.readInt(n3, index, array[i]);
            }
        }
        return n2;
    }

    public static final long getLong(final int n, final byte[][] array, final long n2) {
        if (array == null) {
            return n2;
        }
        final int n3 = n & 0xFFFF;
        for (int i = array.length - 1; i >= 0; --i) {
            int index = -1;
            if (array[i] != null) {
                index = SharedByteBuffer.findAttribute(n3, array[i], array[i].length);
            }
            if (index >= 0) {
                return SharedByteBuffer.readLong(n3, index, array[i]);
            }
        }
        return n2;
    }

    public static final String getString(final int n, final byte[][] array, final String s) {
        if (array == null) {
            return s;
        }
        final int n2 = n & 0xFFFF;
        for (int i = array.length - 1; i >= 0; --i) {
            int index = -1;
            if (array[i] != null) {
                index = SharedByteBuffer.findAttribute(n2, array[i], array[i].length);
            }
            if (index >= 0) {
                return SharedByteBuffer.readUtf8(n2, index, array[i]);
            }
        }
        return s;
    }
}
