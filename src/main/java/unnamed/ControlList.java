package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ControlList {    
    private int[] entryOffsets;

    private int count;

    public PaintPage document;

    private RecordCursor cachedCursor;
    
    private RecordCursor overrideCursor;
    
    private Hashtable parsedCache = new Hashtable();
        
    private Hashtable styles = new Hashtable();
    
    private Hashtable keyIndex = new Hashtable();

    private int focusIndex;
   
    public final int sizeInBytes() {
	int size = 12; 
	if (entryOffsets != null)
	    size += entryOffsets.length << 2;
	
	return size;
    }
    
    public ControlList(int size, PaintPage document) {
        entryOffsets = new int[size];
        this.document = document;
        focusIndex = -1;
    }
    
    private RecordCursor cursorAt(int index) {
        if (cachedCursor == null)
            cachedCursor = new RecordCursor(this);
        
        cachedCursor.setIndex(index);
        
        return cachedCursor;
    }
    
    /**
     * Registers the record found at the given offset and returns its size
     */
    public final int addRecord(int type, int offset) throws IOException {
        int size = ElementMetrics.measureTag(type, offset,
                              document.sectionReader);
        
        document.sectionReader.setEntryOffset(offset, size);
        
        entryOffsets[count] = offset;
                
        RecordCursor cursor = cursorAt(count++);
        
        document.storeField(cursor);
        
        if (!document.scrollable)
            document.updateSearchState(cursor);
        
        return size;
    }
    
    public final void parseRecord(int index) {  
        int offset1 = document.focusAreas.getRecordOffset(index); 
                
        short control = document.sectionReader.readShort(offset1 + 1);

        if (isMarkedNode(control)) {
            // keep the mapping kid to index
            keyIndex.put(new Integer(control), new Integer(index));
            
            short max_width = document.sectionReader.readShort(offset1 + 6);
            short max_height = document.sectionReader.readShort(offset1 + 8);
    
            RecordCursor cursor = cursorAt(control);
            String content = document.getFieldText(cursor);
    
            TextBlock block = new TextBlock();
            
            TextFont style = getStyle(control);
            
            // parse all the current node
            Vector tokens = new Vector();
            block.wrapText(false, content.toCharArray(),
    			   1, max_width,
    			   1, max_height,
    			   1, 1,
    			   0, style, null, false, tokens);
    
            parsedCache.put(new Integer(control), tokens);
        }
    }
    
    public final boolean isMarkedNode(int index) {
        if (readByteAttr(index, 9) == 1)
    	    return true;
    	        
        return false;
    }
        
    private int findChild(int offset, int stopOffset, int code) {
        ByteStream buffStream = document.sectionReader;
        
        int depth = 0;
        
        // each child is a tag byte, a short length and the payload
        for (int i = offset; i < offset + stopOffset; ) {
            int tag = buffStream.readByte(i);
            short length = buffStream.readShort(i + 1); i += 3;
            
            if (code == tag)
                return i - 3;
             
            i += length;
        }

        return -1;
    }
    
    public final Vector getLines(int index) {
        return (Vector) parsedCache.get(new Integer(index));
    }
    
    public final String getText(int index) {
        return document.getFieldText(cursorAt(index));        
    }
    
    public final String getValue(int index) throws IOException {
        short count = readShortAttr(index, 21);
        String text = readStringAttr(index + 1, 20);
        
        if (!document.isCheckedBox(cursorAt(index + 1)))
            for (int i = 1; i <= count; i++) {
        	if (document.isCheckedBox(cursorAt(index + i)))
        	    return readStringAttr(index + i, 20);
            }
        
        return text;
    }
    
    public final boolean isChecked(int index) {
        return document.isChecked(cursorAt(index));
    }
    
    public final boolean isDisabled(int index) {
        if (readByteAttr(index, 29) == 1)
	    return true;
	
	return false;
    }
 
    public final boolean isReadOnly(int index) {
        if (readByteAttr(index, 28) == 1)
            return true;

        return false;
    }

    /**
     * Tells whether the value of a control is drawn against its right
     * edge: the records carry no alignment of their own, so this follows
     * the text direction of the current language.
     */
    public final boolean isRightAligned(int index) {
        return "RTL".equals(Locale.textDirections[0]);
    }
    
    public final int getTypeCode(int index) {
        if (index < 0 || index >= count) return -1;
        
        byte tag = document.sectionReader.readByte(entryOffsets[index]);
                
        // mask to get unsigned value
        return tag & 0xFF;
    }
   
    /**
     * Triggers an event for a specific item
     */
    public final boolean dispatchEvent(int index, int child_index,
                                       int type, int deltaY) {
        boolean processed = false;
        
        int itemType;
        
        if ((itemType = getTypeCode(index)) == 151 &&
            type == 1029) {
            processed = handleLinkClick(index);
        }
            
        if (!processed) {  
            if (overrideCursor == null)
                overrideCursor = new RecordCursor(this);
            overrideCursor.setIndex(index);
        
            overrideCursor.extra = child_index;

            processed = ((BrowserPage)
                         document).handleFieldEvent(type,
                                                    deltaY,
                                                    overrideCursor);
        }
        
        return processed;
    }
    
    private boolean handleLinkClick(int index) {
        boolean handled = false;
        
        if (handled = (readIntAttr(index,
                                   16) != -1)) {
            int hotArea = readIntAttr(index, 16);
            
            int offset1 = ((hotArea & 0xFFFF0000) >> 16);
            int offset2 = hotArea & 0xFFFF;
                
            document.dispatchPointer(offset1, offset2, false);
            
            return true;
        }
        
        return false;
    }
        
    public final String getDisplayText(int index) throws IOException {
        String stringValue = null;
        String displayText = null;
        
        String fieldValue = readStringAttr(index, 14);
        int labelTokenIndex;
        
        if ((labelTokenIndex =
             readIntAttr(index, 13)) != -1) {            
            if ((stringValue =
        	document.readString(labelTokenIndex)) != null)
                displayText = StringUtil.format(stringValue, fieldValue);
            
            return displayText;
        }
            
        return fieldValue;
    }
    
    public final String readStringAttr(int index, int attributeCode) {
        String result = null;
        
        try {
            ByteStream buffStream = document.sectionReader;
            
            int offset = entryOffsets[index];
            
            int length = ElementMetrics.measureTag(getTypeCode(index),
                                                   offset, buffStream);
            
            int offset1 = findChild(offset + 3, length, attributeCode);
             
            if (offset1 >= 0) {
                short value_length = buffStream.readShort(++offset1); offset1+= 2;
                
                result = buffStream.readStringAt(offset1, value_length);
            }
        } catch (IOException ioe) {}
        
        return result;
    }
    
    public final short readShortAttr(int index, int attributeCode) {
        short result = -1;
        
        try {
            ByteStream buffStream = document.sectionReader;
            
            int offset = entryOffsets[index];
            
            int length = ElementMetrics.measureTag(getTypeCode(index),
                                                   offset, buffStream);
            
            int offset1 = findChild(offset + 3, length, attributeCode);
             
            if (offset1 >= 0) {
                offset1+= 3;
                
                result = buffStream.readShort(offset1);
            }
        } catch (IOException ioe) {}
        
        return result;
    }
    
    private boolean readRangeAttr(int index, Rect range) {
        boolean result = false;
        
        try {
            ByteStream buffStream = document.sectionReader;
            
            int offset = entryOffsets[index];
            
            int length = ElementMetrics.measureTag(getTypeCode(index),
                                                   offset, buffStream);
            
            int offset1 = findChild(offset + 3, length, 25);
             
            if (offset1 >= 0) {
                offset1+= 3;
                
                range.set(buffStream.readShort(offset1),
                          buffStream.readShort(offset1 + 2),
                          buffStream.readShort(offset1 + 4),
                          buffStream.readShort(offset1 + 6));
                result = true;
            }
        } catch (IOException ioe) {}
        
        return result;
    }
    
    public final int readIntAttr(int index, int attributeCode) {
        int result = -1;
        
        try {
            if (index >= 0) {
                ByteStream buffStream = document.sectionReader;
            
                int offset = entryOffsets[index];
            
                int length = ElementMetrics.measureTag(getTypeCode(index),
                        			       offset, buffStream);
            
                int offset1 = findChild(offset + 3, length, 
                                        attributeCode);
             
                if (offset1 >= 0) {
                    offset1+= 3;
                
                    result = buffStream.readInt(offset1);
                }
            }
        } catch (IOException ioe) {}
        
        return result;
    }
    
    public final byte readByteAttr(int index, int attributeCode) {
        byte result = -1;
        
        try {
            ByteStream buffStream = document.sectionReader;
            
            int offset = entryOffsets[index];
            
            int length = ElementMetrics.measureTag(getTypeCode(index),
                                                   offset, buffStream);
            
            int offset1 = findChild(offset + 3, length, attributeCode);
             
            if (offset1 >= 0) {
                offset1+= 3;
                
                result = buffStream.readByteAt(offset1);
            }
        } catch (IOException ioe) {}
        
        return result;
    }
 
    /**
     * Looks-up the given coords if they belong to a hot area
     */
    public final Rect findRange(int x, int y) {
        Rect rect = new Rect();
        
        for (int i = 0; i < count; i++) {
            if (getTypeCode(i) == 170 &&
                readRangeAttr(i, rect) && rect.contains(x, y)) {
                return rect;
            }
        }
        
        return null;
    }
    
    public final FormField createCursor(int focusAreasIndex,
                                                 int childCount) {
        return new RecordCursor(this, focusAreasIndex, childCount);
    }
    
    public final void setLineFont(int index, TextFont style) {
        styles.put(new Integer(index), style);
    }
    
    public final TextFont getStyle(int index) {
        if (styles.containsKey(new Integer(index)))
            return (TextFont) styles.get(new Integer(index));
        
        return (BrowserScreen.getFontByStyle(10, 0));
    }
    
    public final boolean hasLineFont(int index) {
        return styles.containsKey(new Integer(index));
    }

    public static final PaintPage getDocument(ControlList list) {
	return list.document;
    }

    public static final int[] getOffsets(ControlList list) {
	return list.entryOffsets;
    }

    public static final int findChildOf(ControlList list, int offset, int stopOffset, int code) {
	return list.findChild(offset, stopOffset, code);
    }

    public static final int setFocusIndex(ControlList list, int index) {
	return (list.focusIndex = index);
    }

    public static final int getFocusIndex(ControlList list) {
	return list.focusIndex;
    }

    public static final Hashtable getKeyIndex(ControlList list) {
	return list.keyIndex;
    }
}
